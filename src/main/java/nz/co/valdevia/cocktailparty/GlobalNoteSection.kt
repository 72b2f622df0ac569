/*
 * Edits the shared note for the selected ingredient with a text field bound to noteText, a save
 * button and a delete button. Both actions go through runAction with the same loading, notice and
 * refresh state. Only delete is first wrapped in confirm, with a warning that names the
 * ingredient.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.GlobalNoteSection(
    noteText: MutableState<String>,
    scope: CoroutineScope,
    refreshKey: MutableState<Int>,
    api: ApiClient,
    selectedIngredient: MutableState<String>,
    loading: MutableState<Boolean>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
    confirmationTitle: MutableState<String>,
    confirmationText: MutableState<String>,
    pendingConfirmation: MutableState<(() -> Unit)?>
) {
    Text("Global note: ${selectedIngredient.value}", fontWeight = FontWeight.Bold)
    // Each edit is written straight into noteText, and that state object is what the save button
    // passes to saveGlobalNote.
    AdminInput(noteText.value, { noteText.value = it }, label = "Shared note", false)
    SmallButton("Save note", { scope.runAction(loading, notice, noticeIsError, refreshKey) { saveGlobalNote(api, selectedIngredient, noteText) } })
    SmallOutlinedButton("Delete note", {
        confirm(confirmationTitle, confirmationText, pendingConfirmation, "Delete global note", "Remove the shared note for ${selectedIngredient.value}?") {
            scope.runAction(loading, notice, noticeIsError, refreshKey) { deleteGlobalNote(api, selectedIngredient) }
        }
    })
}
