/*
 * Saves the trimmed noteText as the private note of recipe current and reports the outcome through
 * noteIsError and noteStatus.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

internal class SavePrivateNoteAction(
    private val api: ApiClient,
    private val current: AccountRecipeFull,
    private val noteText: MutableState<String>,
    private val noteIsError: MutableState<Boolean>,
    private val noteStatus: MutableState<String?>,
) {
    suspend fun save() {
        try {
            api.accountSavePrivateNote(current.id, noteText.value.trim())
            noteIsError.value = false
            // A whitespace-only note is sent as an empty string after trimming, and isBlank
            // reports that case as "Note removed."
            noteStatus.value = if (noteText.value.isBlank()) "Note removed." else "Note saved."
        } catch (exc: Exception) {
            noteIsError.value = true
            noteStatus.value = exc.message ?: "Unable to save note."
        }
    }
}
