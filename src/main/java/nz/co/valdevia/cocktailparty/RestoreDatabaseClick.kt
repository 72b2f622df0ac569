/*
 * Wraps the restore button's click logic as a callable object that holds every piece of state it
 * touches. Invoking it checks that a backup is selected, then registers a confirmation whose
 * callback uploads the bytes and builds the result message.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Click handler of the database restore button: asks for confirmation, then uploads the chosen backup.
private class RestoreDatabaseClick(
    val restoreBytes: MutableState<ByteArray?>,
    val notice: MutableState<String>,
    val api: ApiClient,
    val contentScope: ColumnScope,
    val restoreFilename: MutableState<String>,
    val scope: CoroutineScope,
    val loading: MutableState<Boolean>,
    val noticeIsError: MutableState<Boolean>,
    val refreshKey: MutableState<Int>,
    val confirmationTitle: MutableState<String>,
    val confirmationText: MutableState<String>,
    val pendingConfirmation: MutableState<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        // Returns early with a notice when no file is selected, so the dialog never opens and the
        // !! below is never reached with a null value.
        if (restoreBytes.value == null) {
            notice.value = "Choose a JSON backup file first."
            return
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
                result.error?.let { error(it) }
                // Cleared only after the error check passes, so a failed upload leaves the
                // selection in place.
                restoreBytes.value = null
                // An unparseable body yields null, which gives "0 tables loaded" and no skipped
                // part.
                val json = runCatching { JSONObject(result.body) }.getOrNull()
                val skipped = json?.optJSONArray("skippedTables")?.toStringList() ?: emptyList()
                "Database restored. ${json?.optInt("restoredTables") ?: 0} tables loaded." + if (skipped.isEmpty()) "" else " Skipped: ${skipped.joinToString()}"
            }
        }
    }
}
