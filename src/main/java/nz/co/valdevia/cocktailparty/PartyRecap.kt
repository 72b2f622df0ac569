/*
 * Totals for one party, where each highlight is nullable, so any of them can be absent
 * independently of the others.
 */
package nz.co.valdevia.cocktailparty

data class PartyRecap(
    val partyId: Int,
    val code: String,
    val totalCouponsPlayed: Int,
    val mostOrderedCocktail: PartyCocktailCount?,
    val mostFrequentDrinksBitch: PartyNamedCount?,
    val biggestDenyVictim: PartyNamedCount?,
    val biggestDoubleUpBeneficiary: PartyNamedCount?,
)
