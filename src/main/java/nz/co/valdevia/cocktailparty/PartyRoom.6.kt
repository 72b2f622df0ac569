package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PartyRoom(api: ApiClient, open: PartyOpen, onClosed: (Int) -> Unit) {
    val partyId = open.partyId
    val scope = rememberCoroutineScope()
    // Every piece of local state is keyed on partyId, so opening a different party starts again
    // from a blank, loading screen.
    val state = remember(partyId) { mutableStateOf<PartyState?>(null) }
    val message = remember(partyId) { mutableStateOf<String?>(null) }
    val error = remember(partyId) { mutableStateOf<String?>(null) }
    val busy = remember(partyId) { mutableStateOf(false) }
    val confirmClose = remember(partyId) { mutableStateOf(false) }
    val finished = remember(partyId) { mutableStateOf(false) }

    // Poll the party state every few seconds.
    LaunchedEffect(partyId) {
        while (true) {
            refreshParty(onClosed, partyId, api, state, finished, error)
            delay(2500)
        }
    }

    // Run a party action, showing its success message and refreshing afterwards.
    fun run(successMessage: String, action: suspend () -> Unit) {
        // Launched in the composition's scope, so an action still running is cancelled if the room
        // leaves the screen.
        scope.launch {
            busy.value = true
            // Only the error is cleared here, so an earlier success message stays visible until
            // the next success replaces it.
            error.value = null
            try {
                action()
                message.value = successMessage
                // Refreshes at once after success instead of waiting up to 2.5 seconds for the
                // next poll.
                refreshParty(onClosed, partyId, api, state, finished, error)
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                // Clearing busy in finally re-enables the buttons whether the action succeeded or
                // failed.
                busy.value = false
            }
        }
    }

    val current = state.value
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        message.value?.let { PartyBanner(it, false) }
        error.value?.let { PartyBanner(it, true) }

        // State stays null until the first refresh fills it, so a spinner stands in for the whole
        // room.
        if (current == null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                CircularProgressIndicator()
            }
        } else {
            val actions = PartyRoomActions(api, partyId, busy.value, ::run)
            val round = current.round
            val nameById = current.participants.associate { it.id to it.name }
            val isReady = round?.status == "ready"

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PartyChip("Code: ${current.code}")
                // With no round yet, the chips show round 1 and "ordering".
                PartyChip("Round ${round?.number ?: 1}")
                PartyChip(round?.status ?: "ordering")
            }

            PartyCard(
                "Live Party",
                MaterialTheme.colorScheme.primaryContainer,
            ) {
                Text(
                    "Participants: ${current.participants.size}. Round progress: " +
                        "${round?.selectedCount ?: 0}/${round?.participantCount ?: 0} drink selections submitted.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Share the code ${current.code} with your guests. Updates every few seconds.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            PartyHouseRulesSection(current, actions)

            PartyCard(
                "Your coupons this round",
                MaterialTheme.colorScheme.secondaryContainer,
            ) {
                val coupons = current.myCoupons
                Text(
                    if (coupons.isEmpty()) {
                        "You currently do not hold any coupons."
                    } else {
                        coupons.joinToString(", ") { partyCouponLabel(it) }
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            PartyCard(
                "Participants",
                MaterialTheme.colorScheme.surfaceVariant,
            ) {
                for (p in current.participants) {
                    // The Drinks Bitch label only appears once the round is "ready".
                    val suffix = if (isReady && round?.drinksBitchId == p.id) " - Drinks Bitch" else ""
                    Text("${p.name}$suffix", style = MaterialTheme.typography.bodyMedium)
                }
            }

            // A null round or an unlisted status shows no action section, even though the chip
            // then reads "ordering".
            when (round?.status) {
                "ordering" -> PartyOrderingSection(current, actions)
                "coupon" -> PartyCouponSection(current, actions)
                "voting" -> PartyVotingSection(current, nameById, actions)
                "ready" -> PartyReadySection(current, nameById, actions)
            }

            if (current.isHost) {
                OutlinedButton(
                    onClick = { confirmClose.value = true },
                    enabled = !busy.value,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text("Close party") }
            }
        }
    }

    // Drawn outside the Column, so the dialog also shows while the room is still loading.
    if (confirmClose.value) {
        AlertDialog(
            onDismissRequest = { confirmClose.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClose.value = false
                    run("Party closed.") {
                        closeParty(api, partyId)
                    }
                }) { Text("Close party") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClose.value = false }) { Text("Keep party live") }
            },
            title = { Text("Close this party?") },
            text = { Text("This ends the party for everyone and clears it from your profile.") },
        )
    }
}
