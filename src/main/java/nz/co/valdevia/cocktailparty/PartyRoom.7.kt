package nz.co.valdevia.cocktailparty

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reads the current party snapshot. */
private fun readPartyState(state: MutableState<PartyState?>): PartyState? = state.value

/** Reads the text input state. */
private fun readNameInput(state: MutableState<String>): String = state.value

/** Reads the inline error. */
private fun readErrorMessage(state: MutableState<String?>): String? = state.value

/** Reads the busy flag that guards against starting a second action. */
private fun readStartedFlag(state: MutableState<Boolean>): Boolean = state.value

/** Writes the busy flag. */
private fun writeStartedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Reads the dismissed flag. */
private fun readDismissedFlag(state: MutableState<Boolean>): Boolean = state.value

/** Writes the dismissed flag. */
private fun writeDismissedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Reads the redirected flag. */
private fun readRedirectedFlag(state: MutableState<Boolean>): Boolean = state.value

/** Writes the redirected flag. */
private fun writeRedirectedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Host sees an editor for the house rules with a save button; guests see the active rules
 * in a card, or nothing when none are active.
 */
@Composable
private fun PartyHouseRulesSection(state: PartyState, actions: PartyRoomActions) {
    if (state.isHost) {
        // Keyed on the server rules, so a new snapshot with different rules replaces any unsaved
        // local edits.
        val draft = remember(state.houseRules) { mutableStateOf(state.houseRules) }
        PartyRulesEditor(readHouseRules(draft), !actions.busy) { writeHouseRules(draft, it) }
        // Save stays disabled while an action runs or when the draft matches the server rules.
        val dirty = !actions.busy && readHouseRules(draft) != state.houseRules
        Button(onClick = { actions.run("House rules updated.") { houseRulesUpdate(actions, draft) } }, enabled = dirty) { Text("Save rules") }
    } else {
        val activeRules = listOfNotNull(
            "Chaos Mode".takeIf { state.houseRules.chaosMode },
            "No Repeat Cocktails".takeIf { state.houseRules.noRepeatCocktails },
            "Forced Participation".takeIf { state.houseRules.forcedParticipation },
            "Last Call Lock".takeIf { state.houseRules.lastCallLock },
        )
        // No card is shown when no rule is active.
        if (activeRules.isNotEmpty()) PartyCard("House rules", MaterialTheme.colorScheme.tertiaryContainer) { Text(activeRules.joinToString(" | "), fontWeight = FontWeight.SemiBold) }
    }
}

internal fun readHouseRules(draft: MutableState<PartyHouseRules>): PartyHouseRules = draft.value

/**
 * Loads the party snapshot. A closed party or a 404 redirects once via [onGone]; other
 * failures only surface an error while no snapshot has been loaded yet.
 */
suspend fun refresh(onGone: (Int) -> Unit, partyId: Int, client: ApiClient, partyStateFlag: MutableState<PartyState?>, redirectedFlag: MutableState<Boolean>, error: MutableState<String?>) {
    val result = partyCatching { partyState(client, partyId) }
    val snapshot = result.getOrNull()
    if (snapshot != null) {
        writePartyState(partyStateFlag, snapshot)
        // The redirected flag makes onGone fire at most once, even though refresh runs after every
        // action.
        if (!snapshot.isOpen && !readRedirectedFlag(redirectedFlag)) { writeRedirectedFlag(redirectedFlag, true); onGone(partyId) }
    } else {
        val failure = result.exceptionOrNull()
        if (failure is ApiException && failure.status == 404) {
            if (!readRedirectedFlag(redirectedFlag)) { writeRedirectedFlag(redirectedFlag, true); onGone(partyId) }
        } else if (readPartyState(partyStateFlag) == null) {
            writeErrorMessage(error, failure?.let(::partyMessage))
        }
    }
}

/** Starts [block] unless another action is still running, then reports the outcome and reloads. */
private fun runPartyAction(scope: CoroutineScope, busyFlag: MutableState<Boolean>, statusFlag: MutableState<String?>, error: MutableState<String?>, onGone: (Int) -> Unit, partyId: Int, client: ApiClient, partyStateFlag: MutableState<PartyState?>, redirectedFlag: MutableState<Boolean>, success: String, block: suspend () -> PartyState?) {
    if (!readStartedFlag(busyFlag)) {
        // The flag is set before launching, so a second tap arriving before the coroutine runs is
        // already rejected.
        writeStartedFlag(busyFlag, true)
        scope.launch {
            try {
                val result = partyCatching { block() }
                if (result.isSuccess) {
                    statusFlag.value = success
                    writeErrorMessage(error, null)
                    // Reloads only after success; the reload may itself redirect if the party is
                    // now closed.
                    refresh(onGone, partyId, client, partyStateFlag, redirectedFlag, error)
                } else {
                    // On failure the status message is left as it was and no reload happens.
                    writeErrorMessage(error, result.exceptionOrNull()?.let(::partyMessage))
                }
            } finally {
                // Cleared in finally so an exception or cancellation cannot leave every action
                // disabled.
                writeStartedFlag(busyFlag, false)
            }
        }
    }
}
