/*
 * Holds the category names together with the recipe summaries to list.
 */
package nz.co.valdevia.cocktailparty

data class RecipeList(val categories: List<String>, val recipes: List<RecipeSummary>)
