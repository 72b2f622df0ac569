/*
 * Bundles cumulative counters across parties with four leader entries into one value-compared data
 * holder.
 */
package nz.co.valdevia.cocktailparty

/**
 * The four leader fields are nullable, so any reader must handle the case where no leader is
 * present.
 */
data class PartyAllTimeStats(
    val totalParties: Int,
    val closedParties: Int,
    val totalRounds: Int,
    val totalParticipantJoins: Int,
    val uniqueParticipants: Int,
    val totalDrinksOrdered: Int,
    val totalCouponsPlayed: Int,
    val totalBitchSwitchPlayed: Int,
    val mostOrderedCocktail: PartyCocktailCount?,
    val mostFrequentDrinksBitch: PartyNamedCount?,
    val biggestDenyVictim: PartyNamedCount?,
    val biggestDoubleUpBeneficiary: PartyNamedCount?
)
