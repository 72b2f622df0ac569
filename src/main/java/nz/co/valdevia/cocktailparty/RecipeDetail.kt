/*
 * Holds one recipe's full details, including its favourite flag and ingredient lines.
 */
package nz.co.valdevia.cocktailparty

data class RecipeDetail(
    val id: Int,
    val name: String,
    val category: String,
    val imageUrl: String,
    val method: String,
    val isFavourite: Boolean,
    val ingredients: List<IngredientLine>
)
