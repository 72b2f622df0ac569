/*
 * Pairs an ingredient name with its quantity, kept as text.
 */
package nz.co.valdevia.cocktailparty

data class ShoppingMissing(val ingredient: String, val quantity: String)
