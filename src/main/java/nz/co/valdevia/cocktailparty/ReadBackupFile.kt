/*
 * Loads a user-picked backup file into Compose state so it can be restored later, reading the
 * bytes off the main thread on the IO dispatcher. On success it fills restoreBytes and
 * restoreFilename and sets a non-error notice. On any failure it sets only the error notice.
 */
package nz.co.valdevia.cocktailparty

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readBackupFile(
    context: Context,
    uri: Uri,
    restoreBytes: MutableState<ByteArray?>,
    restoreFilename: MutableState<String>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            // If openInputStream gives null, error() throws, so the catch below reports this
            // message.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("Unable to read the selected backup file.")
        }
        // The filename keeps the text after the last slash, e.g. "files/party.JSON" gives
        // "party.JSON", while "photo.png" or a missing segment gives "backup.json".
        restoreBytes.value = bytes
        // Keep the picked file's own name only when it looks like a JSON backup.
        restoreFilename.value = uri.lastPathSegment?.substringAfterLast('/')
            ?.takeIf { it.endsWith(".json", ignoreCase = true) }
            ?: "backup.json"
        // For example, a 2048-byte party.json gives "Selected party.json (2048 bytes)."
        notice.value = "Selected ${restoreFilename.value} (${bytes.size} bytes)."
        noticeIsError.value = false
    } catch (exception: Exception) {
        // A read failure happens before any state is assigned, so the previously selected bytes
        // and filename stay as they were.
        notice.value = exception.message ?: "Unable to read backup file."
        noticeIsError.value = true
    }
}
