/*
 * Records one participant name, a recipe name and a quantity together as a value-compared record.
 */
package nz.co.valdevia.cocktailparty

data class PartyFinalOrder(
    val participantName: String,
    val recipeName: String,
    val quantity: Int
)
