/*
 * Turns a list index into its recipe's key via the supplied function.
 */
package nz.co.valdevia.cocktailparty

class AccountRecipesItemsKey(
    private val key: (AccountRecipeSummary) -> Any,
    private val items: List<AccountRecipeSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
