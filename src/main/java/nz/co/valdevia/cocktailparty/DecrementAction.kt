/*
 * Packages a decrement of one inventory item as a no-argument callback that ItemRow passes
 * straight to clickable.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

internal class DecrementAction private constructor (private val item: InventoryItem, private val items: MutableState<List<InventoryItem>>, private val dirty: MutableState<Boolean>) : () -> Unit {
    /**
     * Only the item's ingredient name goes on to change, together with DecrementItem.
     */
    override fun invoke() = change(items, dirty, item.ingredient, DecrementItem)
    companion object {
        operator fun invoke(item: InventoryItem, items: MutableState<List<InventoryItem>>, dirty: MutableState<Boolean>) = DecrementAction(item, items, dirty)
    }
}
