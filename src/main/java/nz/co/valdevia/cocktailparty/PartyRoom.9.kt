package nz.co.valdevia.cocktailparty

import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun PartyCouponSection(state: PartyState, actions: PartyRoomActions) {
    // Nothing is shown until a round exists.
    val round = state.round ?: return
    val others = state.participants.filter { it.id != state.viewerId }
    // Only participants whose id is in voterTargets can be picked by Deny, Bitch Switch and
    // Shotgun Not Me.
    val couponTargets = state.participants.filter { it.id in state.voterTargets }
    // Whether the viewer was Drinks Bitch when the coupon stage began
    val viewerIsDrinksBitch = state.viewerId != null && state.viewerId == round.couponStageDrinksBitchId
    PartyCard("Coupon phase", MaterialTheme.colorScheme.secondaryContainer) {
        Text("Each participant plays one coupon if they have one, or skips.", style = MaterialTheme.typography.bodyMedium)
        Text("If The Bitch Switch is played, its chosen target becomes Drinks Bitch with highest priority.", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        if (round.viewerIsDrinksBitch) {
            Text("You are currently selected as Drinks Bitch for this round.", fontWeight = FontWeight.SemiBold)
        }
        Text(
            "Your hidden coupons: ${if (state.myCoupons.isEmpty()) "None" else state.myCoupons.joinToString(", ") { partyCouponLabel(it) }}",
            style = MaterialTheme.typography.bodyMedium
        )
        // Once the coupon step is done, every coupon control is hidden for the rest of the round.
        if (state.viewerCouponDone) {
            Text("You already completed coupon step for this round.", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        } else {
            OutlinedButton(
                enabled = !actions.busy,
                onClick = { actions.run("Coupon step completed.") { actions.api.submitCouponStep(actions.code, actions.viewerId) } }
            ) { Text("Use/Skip coupon step") }

            if ("shotgun_not_me" in state.myCoupons) {
                if (viewerIsDrinksBitch) {
                    // The viewer is removed from the targets so Drinks Bitch can only be passed to
                    // someone else.
                    PartyCouponPlay("shotgun_not_me", "Pass Drinks Bitch to", "Play Shotgun Not Me", couponTargets.filter { it.id != state.viewerId }, actions)
                } else {
                    Text("Shotgun Not Me is only playable by the participant selected as Drinks Bitch before coupon play started.", style = MaterialTheme.typography.bodySmall)
                }
            }
            if ("deny" in state.myCoupons) PartyCouponPlay("deny", "Cancel order for", "Play Deny", couponTargets, actions)
            // Double Up draws from every other participant, not just voterTargets, so it can pair
            // with players the other coupons cannot target.
            if ("double_up" in state.myCoupons) PartyCouponPlay("double_up", "Double up with", "Play Double Up", others, actions)
            if ("bitch_switch" in state.myCoupons) PartyCouponPlay("bitch_switch", "Force Drinks Bitch to", "Play The Bitch Switch", couponTargets, actions)
        }
        Text("Coupon responses: ${state.couponResponsesCount} / ${state.participants.size}", style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun PartyCouponPlay(
    couponType: String,
    prompt: String,
    buttonLabel: String,
    targets: List<PartyPerson>,
    actions: PartyRoomActions
) {
    // Keyed on couponType so each coupon's picker keeps its own selection, and a selection is
    // dropped if the type changes.
    var selected by remember(couponType) { mutableStateOf<Int?>(null) }
    // Drop a selection that is no longer among the targets
    val validSelected = selected?.takeIf { id -> targets.any { it.id == id } }
    HorizontalDivider()
    // With no targets, only the notice is shown. The return skips the picker and the play button.
    if (targets.isEmpty()) {
        Text("${partyCouponLabel(couponType)}: nobody to target. Players who skipped this round can't be chosen.", style = MaterialTheme.typography.bodySmall)
        return
    }
    PartyPicker(prompt, targets, validSelected, !actions.busy) { selected = it }
    Button(
        enabled = !actions.busy && validSelected != null,
        onClick = validSelected?.let { target ->
            {
                actions.run("Coupon played.") {
                    actions.api.submitCouponPlay(actions.code, CouponPlayRequest(actions.viewerId, couponType, target))
                }
            }
        } ?: {}
    ) { Text(buttonLabel) }
}
