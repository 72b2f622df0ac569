/*
 * Links a participant's id and name to a reaction string, compared by value.
 */
package nz.co.valdevia.cocktailparty

data class PartyReactionEntry(
    val participantId: Int,
    val participantName: String,
    val reaction: String,
)
