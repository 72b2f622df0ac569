package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Ready-phase section of the party room screen: round summary cards, reactions,
// drink orders, and the host's next-round button. Shows nothing while there is no round.
@Composable
private fun PartyReadySection(
    state: PartyState,
    nameById: Map<Int, String>,
    actions: PartyRoomActions,
) {
    val round = state.round ?: return
    // Only the viewer's first matching reaction drives the highlighted button and the "You
    // reacted" line.
    val viewerReaction = state.reactions.firstOrNull { it.participantId == state.viewerId }
    PartyCard(
        title = "Round ready",
        containerColor = MaterialTheme.colorScheme.primaryContainer,
    ) {
        // An id with no entry in nameById also shows "Not assigned", the same as having no id.
        Text(
            "Drinks Bitch: ${round.drinksBitchId?.let { nameById[it] } ?: "Not assigned"}",
            style = MaterialTheme.typography.bodyMedium,
        )
        if (round.viewerIsDrinksBitch) {
            PartyCard(
                title = "Drinks Bitch selected",
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            ) {
                Text(
                    "Congratulations ${nameById[state.viewerId] ?: "legend"} — prepare the round order.",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text("Prepare the final order exactly as revealed.")
            }
        }
        if (state.notifications.isNotEmpty()) {
            PartyCard(
                title = null,
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            ) {
                Text("Notifications", style = MaterialTheme.typography.titleSmall)
                // Only the first six notifications are shown, and the rest are dropped from view.
                state.notifications.take(6).forEach { notification ->
                    NotificationRow(notification)
                }
            }
        }
        if (state.couponRecap.isNotEmpty()) {
            PartyCard(
                title = "Coupons played this round",
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                state.couponRecap.forEach { coupon ->
                    val effect = when {
                        // A named added drink takes priority over any quantity change on the same
                        // coupon.
                        coupon.drinkAddedName != null -> " — ${coupon.drinkAddedName}"
                        // This branch must stay ahead of the general quantity check, or Hearts
                        // coupons would show a signed number instead. The text is fixed at "+1"
                        // whatever the quantity change is.
                        coupon.quantityChange != 0 && coupon.suitFilter == Suit.HEARTS -> " — +1 to all Hearts"
                        coupon.quantityChange != 0 -> " — ${coupon.quantityChange.signed()}"
                        coupon.action == CouponAction.ADD_DRINK_COUPON -> " — drink added"
                        else -> ""
                    }
                    BulletText("${nameById[coupon.playedById] ?: "Player"} played ${coupon.name}$effect.")
                }
            }
        }
        PartyCard(
            title = "React to the reveal",
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            Text(
                "How do you feel about this round’s coupon chaos?",
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // These labels are also the values sent to react and compared with stored
                // reactions, so renaming one changes what is stored and breaks matching for
                // earlier reactions.
                listOf("Hype", "Sus", "Damage").forEach { emoji ->
                    val selected = viewerReaction?.emoji == emoji
                    // Reacting is disabled while another action is busy, to avoid overlapping
                    // requests.
                    TextButton(
                        onClick = { actions.react(emoji) },
                        enabled = !actions.busy,
                        modifier = Modifier.weight(1f),
                        colors = reactionButtonColors(selected),
                    ) {
                        Text(emoji, maxLines = 1, softWrap = false)
                    }
                }
            }
            if (viewerReaction != null) Text("You reacted ${viewerReaction.emoji}.")
            // Only the first six reactions are listed, which may leave out the viewer's own
            // reaction.
            state.reactions.take(6).forEach { reaction ->
                BulletText("${nameById[reaction.participantId] ?: "Player"} ${reaction.emoji}.")
            }
        }
        PartyCard(
            title = "Final drink order",
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            round.drinks.forEach { drink ->
                Text(
                    "${drink.name} × ${drink.totalQuantity} — ${nameById[drink.forPlayerId] ?: "Player"}",
                    style = MaterialTheme.typography.titleSmall,
                )
                if (drink.notes.isNotEmpty()) {
                    drink.notes.forEach { note -> BulletText(note) }
                }
                Spacer(Modifier.height(4.dp))
            }
        }
        if (round.viewerIsDrinksBitch) {
            PartyCard(
                title = "Prepare these drinks",
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                // Only the Drinks Bitch sees the grouped preparation list with names. Everyone
                // else gets the note below.
                groupedDrinkPreparationLines(round.drinks, nameById, includeNames = true)
                    .forEach { Text(it, style = MaterialTheme.typography.titleSmall) }
            }
        } else {
            Text(
                "Orders are shown to the selected Drinks Bitch for preparation.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (state.isHost) {
            // Only the host sees this button. It stays disabled while an action is running.
            Button(
                onClick = { actions.run("Next round started.") { PartyRepository.startNextRound(it) } },
                enabled = !actions.busy,
            ) { Text("Start next round") }
        }
    }
}
