/*
 * Turns a per-item key function into an index lookup over items.
 */
package nz.co.valdevia.cocktailparty

class ItemKeyFunction(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The index must be within items, or the list access throws.
        return key.invoke(items[index])
    }
}
