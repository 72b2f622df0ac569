/*
 * Recipe held as a name, a category, method text and a list of ingredient lines.
 */
package nz.co.valdevia.cocktailparty

data class PartyRecipeCard(
    val name: String,
    val category: String,
    val method: String,
    val ingredients: List<IngredientLine>,
)
