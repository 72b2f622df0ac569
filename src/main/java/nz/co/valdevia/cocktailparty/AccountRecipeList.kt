/*
 * Pairs category strings with recipe summaries; nothing links the two lists to each other.
 */
package nz.co.valdevia.cocktailparty

data class AccountRecipeList(
    val categories: List<String>,
    val recipes: List<AccountRecipeSummary>
)
