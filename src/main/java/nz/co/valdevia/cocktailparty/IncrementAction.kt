/*
 * Packages an increment of one inventory item as a no-argument callback for clickable, mirroring
 * DecrementAction but handing IncrementItem to change.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

internal class IncrementAction private constructor (private val item: InventoryItem, private val items: MutableState<List<InventoryItem>>, private val dirty: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = change(items, dirty, item.ingredient, IncrementItem)
    companion object {
        operator fun invoke(item: InventoryItem, items: MutableState<List<InventoryItem>>, dirty: MutableState<Boolean>) = IncrementAction(item, items, dirty)
    }
}
