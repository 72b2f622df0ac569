/*
 * Carries a numeric party id, a code string and a host flag as one value-compared record.
 */
package nz.co.valdevia.cocktailparty

data class PartyOpen(
    val partyId: Int,
    val code: String,
    val isHost: Boolean
)
