/*
 * Adapts the note field's onValueChange into a change call that stores the whole new text on the
 * item through NoteUpdate.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

internal class NoteChangeHandler (private val item: InventoryItem, private val items: MutableState<List<InventoryItem>>, private val dirty: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(text: String) = change(items, dirty, item.ingredient, NoteUpdate(text))
}
