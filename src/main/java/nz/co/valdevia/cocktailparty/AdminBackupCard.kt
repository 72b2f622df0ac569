/*
 * Draws the admin card for downloading and restoring the recipes backup, with all its state passed
 * in and shared with the caller. Download runs through runAction, fetches the backup bytes and
 * writes them to a fixed file in the cache directory, returning the message to show. Restore needs
 * bytes already in restoreBytes. The restore button then asks for confirmation, and only the
 * confirmed callback uploads those bytes. A successful restore clears restoreBytes, which also
 * hides the selection line.
 */
package nz.co.valdevia.cocktailparty

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

@Composable
internal fun AdminBackupCard(
    scope: CoroutineScope,
    refreshKey: MutableState<Int>,
    api: ApiClient,
    context: Context,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    restoreFilename: MutableState<String>,
    loading: MutableState<Boolean>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
    restoreBytes: MutableState<ByteArray?>,
    confirmationTitle: MutableState<String>,
    confirmationText: MutableState<String>,
    pendingConfirmation: MutableState<(() -> Unit)?>,
) {
    AdminCard {
        Text("Recipes backup and restore", fontWeight = FontWeight.Bold)
        Text("Backs up only recipes and their ingredients. Restore replaces all current recipes; recipes not in the backup are deleted along with their favourites and notes.")
        SmallButton("Download recipes backup") {
            scope.runAction(loading, notice, noticeIsError, refreshKey) {
                val bytes = api.download("/api/admin/database/backup")
                val folder = File(context.cacheDir, "Downloads")
                // Writes on the IO dispatcher, and because the file name is fixed, each download
                // overwrites the previous backup.
                withContext(Dispatchers.IO) {
                    folder.mkdirs()
                    File(folder, "cocktailparty-backup.json").writeBytes(bytes)
                }
                "Backup saved in app cache: Downloads/cocktailparty-backup.json (${bytes.size} bytes)."
            }
        }
        // Passes the JSON MIME type as the picker's input so the chooser is offered JSON files.
        SmallOutlinedButton("Choose recipes backup JSON") { picker.launch("application/json") }
        // Shown only while restoreBytes is non-null, so it disappears once a successful restore
        // clears it.
        restoreBytes.value?.let { Text("Selected ${restoreFilename.value} (${it.size} bytes)") }
        SmallOutlinedButton("Restore recipes") {
            // Checked before asking for confirmation, so the dialog never opens without a file,
            // and the later !! relies on this check.
            if (restoreBytes.value == null) {
                notice.value = "Choose a JSON backup file first."
                return@SmallOutlinedButton
            }
            confirm(
                confirmationTitle,
                confirmationText,
                pendingConfirmation,
                "Restore recipes",
                "This permanently replaces all current recipes. Continue?",
            ) {
                scope.runAction(loading, notice, noticeIsError, refreshKey) {
                    val result = api.adminRestoreBackup(restoreBytes.value!!, restoreFilename.value)
                    // error throws IllegalStateException with the server's message, which skips
                    // the clear below and leaves the file selected for another try.
                    result.error?.let { error(it) }
                    restoreBytes.value = null
                    // A body that is not JSON gives null here, so the message reads 0 tables with
                    // no skipped list instead of failing. For example,
                    // {"restoredTables":3,"skippedTables":["a","b"]} yields "Database restored. 3
                    // tables loaded. Skipped: a, b".
                    val json = runCatching { JSONObject(result.body) }.getOrNull()
                    val skipped = json?.optJSONArray("skippedTables")?.toStringList() ?: emptyList()
                    "Database restored. ${json?.optInt("restoredTables") ?: 0} tables loaded." + if (skipped.isEmpty()) "" else " Skipped: ${skipped.joinToString()}"
                }
            }
        }
    }
}
