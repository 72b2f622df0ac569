/*
 * Pairs a recipe's id and name with a quantity stored as text, not a number.
 */
package nz.co.valdevia.cocktailparty

data class ShoppingRecipeRef(
    val id: Int,
    val name: String,
    val quantity: String,
)
