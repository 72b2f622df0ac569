/*
 * Shows an editable private-note card for one recipe and saves the note through ApiClient. The
 * caller owns the three MutableState values. The text field writes noteText on every keystroke.
 * saveNote reads noteText and then sets noteStatus and noteIsError, which render reads to show or
 * hide an AccountMessage. render is an extension on ColumnScope, so it can only be called from
 * inside a Column.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecipeDetailNoteCardContent(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val current: AccountRecipeFull,
    private val noteText: MutableState<String>,
    private val noteStatus: MutableState<String?>,
    private val noteIsError: MutableState<Boolean>
) {
    @Composable
    internal fun ColumnScope.render() {
        // Reading the states here subscribes the card to them, so typing and save results both
        // trigger recomposition.
        val text = noteText.value
        val status = noteStatus.value
        val isError = noteIsError.value
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("My private note", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = text,
                onValueChange = { noteText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Note") },
                minLines = 3
            )
            // No message shows while noteStatus is null, so the card starts clean until something
            // sets a status.
            if (status != null) AccountMessage(status, isError)
            Button(onClick = ::saveNote) { Text("Save note") }
        }
    }

    // Saves the note in the background and reports the outcome through noteStatus / noteIsError.
    private fun saveNote() {
        // Each press launches its own coroutine, so quick repeated presses can overlap, and
        // whichever finishes last decides the shown status.
        scope.launch {
            try {
                // The text sent is whatever noteText holds when this line runs, keyed by the
                // recipe's id.
                api.accountSavePrivateNote(current.id, noteText.value)
                noteStatus.value = "Note saved"
                noteIsError.value = false
            } catch (e: Exception) {
                // An exception with a null message falls back to the fixed text, so the status is
                // never null after a failure.
                noteStatus.value = e.message ?: "Could not save note"
                noteIsError.value = true
            }
        }
    }
}
