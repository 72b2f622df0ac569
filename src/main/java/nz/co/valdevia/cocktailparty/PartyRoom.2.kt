package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Stateless editor: it never stores the rules. The caller must pass the new value back in as
 * rules, or the switches will not move. When enabled is false, every switch is disabled at once.
 */
@Composable
fun PartyRulesEditor(
    rules: PartyHouseRules,
    enabled: Boolean,
    onChange: (PartyHouseRules) -> Unit
) {
    PartyCard(title = "House rules pack", color = MaterialTheme.colorScheme.surface) {
        Text(
            "Choose optional modifiers to change how the party behaves.",
            style = MaterialTheme.typography.bodySmall
        )
        PartyRuleRow("Chaos Mode", "Raises the chance that Drinks Bitch is chosen randomly without a vote.", rules.chaosMode, enabled) {
            // Copies the current rules with one flag changed, so the other three flags keep their
            // values.
            onChange(rules.copy(chaosMode = it))
        }
        PartyRuleRow("No Repeat Cocktails", "Cocktails ordered in earlier rounds are removed from later-round choices.", rules.noRepeatCocktails, enabled) {
            onChange(rules.copy(noRepeatCocktails = it))
        }
        PartyRuleRow("Forced Participation", "Nobody can choose \"no drink\" for the round.", rules.forcedParticipation, enabled) {
            onChange(rules.copy(forcedParticipation = it))
        }
        PartyRuleRow("Last Call Lock", "When 70% of players have chosen, a 20-second countdown starts and remaining undecided players are auto-locked to no drink.", rules.lastCallLock, enabled) {
            onChange(rules.copy(lastCallLock = it))
        }
    }
}

@Composable
private fun PartyRuleRow(title: String, body: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The weight gives the text all width the Switch does not need, keeping the Switch at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(body, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}
