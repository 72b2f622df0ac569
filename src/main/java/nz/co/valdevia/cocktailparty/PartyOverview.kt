/*
 * Immutable snapshot holding a nullable open party, two flags, a credit count and a recent-party
 * list.
 */
package nz.co.valdevia.cocktailparty

data class PartyOverview(
    val openParty: PartyOpen?,
    val canHost: Boolean,
    val hasPremium: Boolean,
    val hostPassCredits: Int,
    val recentParties: List<PartyRecentItem>,
)
