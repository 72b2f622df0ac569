/*
 * Returns a copy with count raised by one, with no upper bound.
 */
package nz.co.valdevia.cocktailparty

internal object IncrementItem : (InventoryItem) -> InventoryItem {
    override fun invoke(item: InventoryItem) = item.copy(count = item.count + 1)
}
