/*
 * Immutable round snapshot: number, status string, nullable drinks-bitch ids, viewer flag, two
 * counts and optional deadline.
 */
package nz.co.valdevia.cocktailparty

data class PartyRound(
    val number: Int,
    val status: String,
    val drinksBitchId: Int?,
    val couponStageDrinksBitchId: Int?,
    val viewerIsDrinksBitch: Boolean,
    val selectedCount: Int,
    val participantCount: Int,
    val lastCallDeadlineMs: Long?,
)
