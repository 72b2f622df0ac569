/*
 * Saves a server backup download into the app cache, and uploads a chosen backup, then turns the
 * server's reply into a status message. Both functions return the text to show, and the restore
 * one throws when the server reports an error.
 */
package nz.co.valdevia.cocktailparty

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

private suspend fun adminDownloadBackup(
    api: ApiClient,
    context: Context,
): String {
    val bytes = api.download("/api/admin/database/backup")
    val folder = File(context.cacheDir, "Downloads")
    // The folder is created first because writeBytes cannot create a missing folder.
    withContext(Dispatchers.IO) {
        folder.mkdirs()
        File(folder, "cocktailparty-backup.json").writeBytes(bytes)
    }
    return "Backup saved in app cache: Downloads/cocktailparty-backup.json (${bytes.size} bytes)."
}

private suspend fun adminRestoreMessage(
    api: ApiClient,
    restoreBytes: MutableState<ByteArray?>,
    restoreFilename: MutableState<String>,
): String {
    val result = api.adminRestoreBackup(
        restoreBytes.value!!,
        restoreFilename.value,
    )
    result.error?.let { error(it) }
    // Cleared only after the error check, so a failed restore keeps the file selected.
    restoreBytes.value = null
    val json = runCatching { JSONObject(result.body) }.getOrNull()
    val skipped = json?.optJSONArray("skippedTables")?.toStringList() ?: emptyList()
    return "Database restored. ${json?.optInt("restoredTables") ?: 0} tables loaded." +
            if (skipped.isEmpty()) "" else " Skipped: ${skipped.joinToString()}"
}
