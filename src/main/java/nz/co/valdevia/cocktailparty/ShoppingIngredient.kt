/*
 * Holds one ingredient with its personal and global notes and the recipes referencing it.
 */
package nz.co.valdevia.cocktailparty

data class ShoppingIngredient(
    val ingredient: String,
    val personalNote: String,
    val globalNote: String,
    val recipes: List<ShoppingRecipeRef>
)
