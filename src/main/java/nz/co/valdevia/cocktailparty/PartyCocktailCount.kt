/*
 * Pairs a cocktail name with its serving count as a value-compared record.
 */
package nz.co.valdevia.cocktailparty

data class PartyCocktailCount(
    val name: String,
    val servings: Int
)
