/*
 * Immutable value holding one recipe, with its ingredients kept as a single text string.
 */
package nz.co.valdevia.cocktailparty

/**
 * Equality and hashing compare all six fields, including id.
 */
data class CustomRecipe(
    val id: Int,
    val name: String,
    val category: String,
    val imageUrl: String,
    val method: String,
    val ingredientsText: String
)
