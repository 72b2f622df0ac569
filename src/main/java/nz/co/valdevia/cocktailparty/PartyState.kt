/*
 * Holds one immutable snapshot of a party from one viewer's side: who is taking part, the current
 * round, voting and coupon progress, reactions, notifications and orders, plus a clock offset in
 * milliseconds.
 */
package nz.co.valdevia.cocktailparty

/**
 * viewerId, round, viewerOrder and viewerVoteTargetId are nullable, so any code reading this state
 * must handle a missing viewer id, no current round, no order and no vote target.
 */
data class PartyState(
    val partyId: Int,
    val code: String,
    val isOpen: Boolean,
    val isHost: Boolean,
    val viewerId: Int?,
    val houseRules: PartyHouseRules,
    val baseCouponsAssigned: Boolean,
    val participants: List<PartyPerson>,
    val round: PartyRound?,
    val availableRecipes: List<PartyRecipeOption>,
    val viewerOrder: PartyViewerOrder?,
    val votesCount: Int,
    val viewerVoteTargetId: Int?,
    val voterTargets: List<Int>,
    val couponResponsesCount: Int,
    val viewerCouponDone: Boolean,
    val myCoupons: List<String>,
    val couponRecap: List<String>,
    val notifications: List<String>,
    val reactions: List<PartyReactionEntry>,
    val finalOrders: List<PartyFinalOrder>,
    val prepareOrders: List<PartyPrepareOrder>,
    val clockOffsetMs: Long,
)
