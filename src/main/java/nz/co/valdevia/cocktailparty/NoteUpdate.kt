/*
 * Replaces the item's note with the captured text rather than appending to it.
 */
package nz.co.valdevia.cocktailparty

internal class NoteUpdate (private val text: String) : (InventoryItem) -> InventoryItem {
    override fun invoke(item: InventoryItem) = item.copy(personalNote = text)
}
