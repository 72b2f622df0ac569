/*
 * Pairs a recipe's id and name with its list of ShoppingMissing entries.
 */
package nz.co.valdevia.cocktailparty

data class ShoppingRecipe(
    val id: Int,
    val name: String,
    val missing: List<ShoppingMissing>,
)
