package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Help card that lists the party rules, with a button that shows or hides them.
@Composable
fun PartyHelpCard() {
    // Starts collapsed. With plain remember the flag resets to hidden whenever the card leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // The list order is the numbering, so inserting a rule renumbers every rule after it.
    val rules = listOf(
        "The host starts a party and shares the code. Guests join with that code.",
        "Each round, every participant selects one available cocktail or chooses no drink.",
        "When everyone has selected, Drinks Bitch is chosen either by voting or occasionally at random.",
        "Anyone who opted out of drinks is ineligible to be Drinks Bitch for that round.",
        "Orders stay hidden until Drinks Bitch is finalized and coupon play is complete.",
        "After Drinks Bitch selection, each participant either plays a coupon (if they hold one) or skips.",
        "Shotgun Not Me: current Drinks Bitch may pass the role to a chosen participant.",
        "Deny: cancel one participant order for the current round.",
        "Double Up: force a double serve for the coupon holder and one chosen participant.",
        "Opted-out participants are immune to coupon effects, but the coupon is still consumed and passed.",
        "Coupon holders are hidden from everyone except the holder.",
        "Once a regular coupon is used, it is randomly reassigned to another participant.",
        "When the round is ready, Drinks Bitch sees the orders to prepare and serve.",
        "The host closes the party when finished.",
        "If Last Call Lock is enabled, once most players choose, a short countdown starts and undecided orders auto-lock to no drink.",
        "The Bitch Switch may be very occasionally introduced at round start and can force any participant to become Drinks Bitch.",
        "The Bitch Switch has the highest priority and overrides vote, random selection, and Shotgun Not Me outcomes.",
        "After use, The Bitch Switch is consumed and removed from play until it appears again in a later round."
    )

    PartyCard(
        title = null,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight fills the width left in the Row, which keeps the toggle button at the
            // trailing edge.
            Text(
                text = "Party Rules Help",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // Flipping the flag recomposes both the button label and the rule list below, so they
            // stay in step.
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Hide" else "Show")
            }
        }

        if (expanded) {
            // Index is zero-based, so the first rule is shown as "1." and the last as "18."
            rules.forEachIndexed { index, rule ->
                Text(
                    text = "${index + 1}. $rule",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
