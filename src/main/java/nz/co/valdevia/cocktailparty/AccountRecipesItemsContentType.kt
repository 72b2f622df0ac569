/*
 * Maps a list index to its recipe's content type via the supplied function.
 */
package nz.co.valdevia.cocktailparty

class AccountRecipesItemsContentType(
    private val contentType: (AccountRecipeSummary) -> Any?,
    private val items: List<AccountRecipeSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
