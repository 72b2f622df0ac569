/*
 * Immutable value holding a recipe's integer id, name and category.
 */
package nz.co.valdevia.cocktailparty

data class PartyRecipeOption(val id: Int, val name: String, val category: String)
