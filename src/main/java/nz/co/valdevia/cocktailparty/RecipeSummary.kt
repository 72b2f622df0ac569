/*
 * Holds the per-recipe fields used for listing: id, name, category, two flags.
 */
package nz.co.valdevia.cocktailparty

data class RecipeSummary(
    val id: Int,
    val name: String,
    val category: String,
    val isCustom: Boolean,
    val isFavourite: Boolean
)
