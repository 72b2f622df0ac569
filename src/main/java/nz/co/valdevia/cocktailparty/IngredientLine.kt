package nz.co.valdevia.cocktailparty

/** One ingredient of a recipe with its quantity. */
data class IngredientLine(val ingredient: String, val quantity: String)
