/*
 * Holds shopping data grouped both by ingredient and by recipe, plus units and favourite count.
 */
package nz.co.valdevia.cocktailparty

data class ShoppingData(
    val units: String,
    val favouriteCount: Int,
    val byIngredient: List<ShoppingIngredient>,
    val byRecipe: List<ShoppingRecipe>
)
