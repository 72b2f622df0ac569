/*
 * Renders the lobby card: an intro line, then either the host controls or a notice that hosting
 * needs a Host Pass or Premium, chosen only by current.canHost. Pressing Host party sets busy
 * before launching hostPartyAndReport on the given scope. That call clears busy when it finishes,
 * and while busy is true both the rules editor and the button are disabled.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lobby card content: host or join a party. */
@Composable
internal fun ColumnScope.partyCardContent(
    current: PartyOverview,
    scope: CoroutineScope,
    api: ApiClient,
    hostRules: MutableState<PartyHouseRules>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    reloadKey: MutableState<Int>,
) {
    Text(
        "Create a party, share the party code, and run each round: orders, Drinks Bitch selection, coupons, then reveal.",
        style = MaterialTheme.typography.bodyMedium,
    )

    if (current.canHost) {
        // Host Pass credits are spent on hosting; Premium hosts for free.
        if (!current.hasPremium) {
            Text(
                "Hosting uses 1 Host Pass credit. You have ${current.hostPassCredits}.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // These rules are sent with the host call.
        PartyRulesEditor(rules = hostRules.value, enabled = !busy.value) { hostRules.value = it }

        // busy is set in the click handler before launch, not inside the coroutine, so the button
        // is disabled even if the coroutine starts later.
        Button(
            onClick = {
                busy.value = true
                scope.launch { hostPartyAndReport(api, hostRules, message, error, reloadKey, busy) }
            },
            enabled = !busy.value,
        ) { Text("Host party") }
    } else {
        // Shown whenever canHost is false; hasPremium and the credit count are not checked on this
        // branch.
        Text(
            "A Host Pass or Premium subscription is required to host a party. Get one under More > Billing & plans.",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

}
