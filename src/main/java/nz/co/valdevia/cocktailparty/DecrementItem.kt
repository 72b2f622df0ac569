/*
 * Lowers a count by one, clamping at zero, so 0 stays 0.
 */
package nz.co.valdevia.cocktailparty

import kotlin.ranges.coerceAtLeast

internal object DecrementItem : (InventoryItem) -> InventoryItem {
    override fun invoke(item: InventoryItem) = item.copy(count = (item.count - 1).coerceAtLeast(0))
}
