/*
 * Adapts a per-item content-type function to an index-based one, reading items by position.
 */
package nz.co.valdevia.cocktailparty

class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws before contentType is called.
        return contentType.invoke(items[index])
    }
}
