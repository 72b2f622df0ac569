/*
 * A recent-party row whose closedAt is a nullable string, so it can be missing.
 */
package nz.co.valdevia.cocktailparty

data class PartyRecentItem(
    val partyId: Int,
    val code: String,
    val closedAt: String?,
    val isHost: Boolean,
)
