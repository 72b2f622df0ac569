/*
 * Renders a live cocktail party screen in Jetpack Compose. PartyRoom polls the server snapshot
 * every PARTY_POLL_MS through refresh and keeps it, together with the message, error, busy,
 * close-confirm and redirect flags, in state keyed on the party id. It then shows one phase
 * section chosen by the round status: ordering, coupon, voting or ready. User actions go through
 * PartyRoom's local run function, which sets busy, calls the ApiClient, shows a success banner or
 * the exception message, and reloads the snapshot so the change appears before the next poll. The
 * phase sections read the snapshot and a PartyRoomActions value and disable their controls while
 * an action is busy.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pause between two polls in PartyRoom, in milliseconds. Each cycle also includes the time of the
 * request itself, so updates arrive at most once per 2.5 s plus request time.
 */
private const val PARTY_POLL_MS = 2500L

/**
 * Pairs of reaction key and display label. The keys are sent to partyReact and compared with
 * stored reactions; toMap() turns the list into a key-to-label lookup for the recap lines.
 */
private val partyReactions =
    listOf("unfair" to "Unfair", "deserved" to "Deserved", "heroic" to "Heroic", "tragic" to "Tragic")

/**
 * Maps a coupon type string to its display label. Any type not listed here is shown as the raw
 * string, so a new server-side coupon still renders, just without a friendly name.
 */
private fun partyCouponLabel(type: String): String = when (type) {
    "shotgun_not_me" -> "Shotgun Not Me"
    "double_up" -> "Double Up"
    "deny" -> "Deny"
    "bitch_switch" -> "The Bitch Switch"
    else -> type
}

/**
 * Shared card used by every section here: full width, 16 dp rounded corners, a caller-chosen
 * container colour, and a padded column with 8 dp spacing. A null title skips the bold header, so
 * callers like the help card can draw their own header row.
 */
@Composable
fun PartyCard(
    title: String?,
    color: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = color),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (title != null) Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            content()
        }
    }
}

/**
 * Full-width message strip. isError switches both the container and content colours to the error
 * pair, so text contrast follows the chosen background; PartyRoom passes false for success
 * messages and true for errors.
 */
@Composable
fun PartyBanner(text: String, isError: Boolean) {
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = if (isError) scheme.errorContainer else scheme.primaryContainer,
        contentColor = if (isError) scheme.onErrorContainer else scheme.onPrimaryContainer,
    ) { Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Small pill-shaped label. RoundedCornerShape(50) is a percentage, so the corners are fully
 * rounded whatever the chip's height; used for the code, round number and status chips.
 */
@Composable
private fun PartyChip(text: String) {
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Stateless editor: every switch reports a new PartyHouseRules built by copy with exactly one
 * field changed, and the caller decides whether to keep it. PartyHouseRulesSection passes a local
 * draft here, so nothing reaches the server until Save.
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
            onChange(rules.copy(chaosMode = it))
        }
        PartyRuleRow("No Repeat Cocktails", "Cocktails ordered in earlier rounds are removed from later-round choices.", rules.noRepeatCocktails, enabled) {
            onChange(rules.copy(noRepeatCocktails = it))
        }
        PartyRuleRow("Forced Participation", "Nobody can choose \"no drink\" for the round.", rules.forcedParticipation, enabled) {
            onChange(rules.copy(forcedParticipation = it))
        }
        // The 70% threshold and 20-second countdown in this text are descriptive only; the
        // deadline itself comes from round.lastCallDeadlineMs in the snapshot.
        PartyRuleRow("Last Call Lock", "When 70% of players have chosen, a 20-second countdown starts and remaining undecided players are auto-locked to no drink.", rules.lastCallLock, enabled) {
            onChange(rules.copy(lastCallLock = it))
        }
    }
}

/**
 * One labelled switch. The text column takes weight(1f), so long descriptions wrap and the switch
 * stays pinned to the right edge. The switch is greyed out when enabled is false, for example
 * while an action is running.
 */
@Composable
private fun PartyRuleRow(title: String, body: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(body, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

// Help card that lists the party rules, with a button that shows or hides them.
@Composable
fun PartyHelpCard() {
    // Plain remember without a key, so the open or closed state survives recompositions and polls
    // but resets if the card leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Static help text shown when the card is expanded. It describes server-side rules; nothing in
    // this screen enforces them.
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
            Text(
                text = "Party Rules Help",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Hide" else "Show")
            }
        }

        if (expanded) {
            // Numbers the rules from 1 by adding one to the zero-based index, so the first entry
            // reads "1. The host starts a party...".
            rules.forEachIndexed { index, rule ->
                Text(
                    text = "${index + 1}. $rule",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// Participant picker: an outlined button that opens a dropdown listing the party people.

@Composable
private fun PartyPicker(
    label: String,
    options: List<PartyPerson>,
    selectedId: Int?,
    enabled: Boolean,
    onSelect: (Int) -> Unit
) {
    // Menu visibility is local to this picker instance; choosing an item or dismissing the menu
    // closes it again.
    var expanded by remember { mutableStateOf(false) }
    // If selectedId is null or no longer matches any option, selectedPerson is null and the button
    // falls back to the placeholder text instead of a stale name.
    val selectedPerson = options.firstOrNull { it.id == selectedId }

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium
        )
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            ) {
                Text(selectedPerson?.name ?: "Select participant", maxLines = 1)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Each item closes the menu before reporting the id, so the menu is already hidden
                // when the caller updates its selection state.
                options.forEach { person ->
                    DropdownMenuItem(
                        text = { Text(person.name) },
                        onClick = {
                            expanded = false
                            onSelect(person.id)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Same button-plus-dropdown pattern as PartyPicker, but for recipe options, with a fixed
 * "Cocktail" label. A selectedId that is missing from options shows "Select a cocktail".
 */
@Composable
private fun PartyRecipePicker(
    options: List<PartyRecipeOption>,
    selectedId: Int?,
    enabled: Boolean,
    onSelect: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    val selectedRecipe = options.firstOrNull { it.id == selectedId }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Cocktail", style = MaterialTheme.typography.labelMedium)
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            ) {
                Text(selectedRecipe?.name ?: "Select a cocktail", maxLines = 1)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.name) },
                        onClick = {
                            expanded = false
                            onSelect(option.id)
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun PartyLastCallBanner(lockAtMillis: Long, clockOffsetMillis: Long) {
    // Starts at the wall clock when first composed, so the first frame already shows a countdown
    // before the refresh loop has run.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the clock periodically so the countdown updates.
    LaunchedEffect(lockAtMillis) {
        while (true) {
            now = System.currentTimeMillis()
            delay(300)
        }
    }
    // The clock offset is added to now, so the lock reads as hit clockOffsetMillis before
    // lockAtMillis. For example, lockAt 10 000 ms ahead with an offset of 2 000 ms gives 8 000 ms.
    // The value is clamped at zero, and the rounding below shows 1 ms left as 1s.
    val remainingMs = (lockAtMillis - (now + clockOffsetMillis)).coerceAtLeast(0L)
    // Round up to whole seconds.
    val remainingSeconds = (remainingMs + 999) / 1000
    // Title, colour and text all switch when the clamped remainder reaches exactly zero. Before
    // that, the ceiling division gives whole seconds: 1001 ms shows "2s", 1000 ms shows "1s".
    PartyCard(
        title = "Last Call Lock",
        if (remainingMs == 0L) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.tertiaryContainer
        }
    ) {
        Text(
            text = if (remainingMs == 0L) {
                "Lock hit! Finalizing round now..."
            } else {
                "Last call in ${remainingSeconds}s. Unsubmitted orders will auto-lock when the timer hits zero."
            },
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun PartyRoom(api: ApiClient, open: PartyOpen, onClosed: (Int) -> Unit) {
    // Every piece of screen state below is remembered with partyId as the key, so opening a
    // different party starts from a blank snapshot, no banners, not busy and not redirected.
    val partyId = open.partyId
    val scope = rememberCoroutineScope()
    val state = remember(partyId) { mutableStateOf<PartyState?>(null) }
    val message = remember(partyId) { mutableStateOf<String?>(null) }
    val error = remember(partyId) { mutableStateOf<String?>(null) }
    val busy = remember(partyId) { mutableStateOf(false) }
    val confirmClose = remember(partyId) { mutableStateOf(false) }
    // Passed to refresh as its redirect flag. Once set, onClosed is not called again for this
    // party even though polling continues.
    val finished = remember(partyId) { mutableStateOf(false) }

    // Poll the party state every few seconds.
    LaunchedEffect(partyId) {
        while (true) {
            // Runs until the effect is cancelled, either when PartyRoom leaves composition or when
            // partyId changes. A failed poll does not end the loop because refresh handles its own
            // failures.
            refresh(onClosed, partyId, api, state, finished, error)
            delay(PARTY_POLL_MS)
        }
    }

    // Run a party action, showing its success message and refreshing afterwards.
    fun run(successMessage: String, action: suspend () -> Unit) {
        // Uses the composition's scope, so a running action is cancelled if the screen leaves
        // composition. run itself does not check busy; callers prevent overlap by disabling their
        // buttons while busy is true.
        scope.launch {
            busy.value = true
            // Clears any earlier error before the new attempt, so only the latest failure is
            // shown.
            error.value = null
            try {
                action()
                message.value = successMessage
                // Reloads right away so the screen reflects the action without waiting up to a
                // full poll interval.
                refresh(onClosed, partyId, api, state, finished, error)
            } catch (e: Exception) {
                // On failure the previous success message is left in place, so both banners can
                // show at once; the error text is the exception's message, which may be null.
                error.value = e.message
            } finally {
                // Runs on success, failure and cancellation alike, so controls are re-enabled
                // however the action ends.
                busy.value = false
            }
        }
    }

    val current = state.value
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Success and error banners sit above everything, including the loading spinner, so an
        // initial load error is visible while the snapshot is still null.
        message.value?.let { PartyBanner(it, false) }
        error.value?.let { PartyBanner(it, true) }

        // Until the first successful snapshot arrives, only the spinner is shown.
        if (current == null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                CircularProgressIndicator()
            }
        } else {
            // Rebuilt on every recomposition from the client, party id, current busy value and the
            // local run function, so sections always see the latest busy state.
            val actions = PartyRoomActions(api, partyId, busy.value, ::run)
            val round = current.round
            // Id-to-name lookup shared by the voting and ready sections. Ids missing from the
            // participant list fall back to placeholder names there.
            val nameById = current.participants.associate { it.id to it.name }
            // The Drinks Bitch suffix in the participant list is shown only once the round is
            // ready, so an earlier choice is not revealed while coupons can still change it.
            val isReady = round?.status == "ready"

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PartyChip("Code: ${current.code}")
                // When the snapshot has no round, the chips default to "Round 1" and "ordering".
                PartyChip("Round ${round?.number ?: 1}")
                PartyChip(round?.status ?: "ordering")
            }

            PartyCard(
                "Live Party",
                MaterialTheme.colorScheme.primaryContainer,
            ) {
                // Missing round counts read as 0, so with no round this reads "0/0 drink
                // selections submitted".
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

            // Hosts get the editable rules with a save button here; guests see only the active
            // rule names, or nothing.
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
                        // Coupon types are mapped through partyCouponLabel, so ["deny",
                        // "double_up"] reads "Deny, Double Up".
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
                    // The suffix needs both the ready status and a matching drinksBitchId; during
                    // the coupon stage no name is marked, even when an id is set.
                    val suffix = if (isReady && round?.drinksBitchId == p.id) " - Drinks Bitch" else ""
                    Text("${p.name}$suffix", style = MaterialTheme.typography.bodyMedium)
                }
            }

            // No else branch: a null round or any other status string shows no phase section, only
            // the shared cards above.
            when (round?.status) {
                "ordering" -> PartyOrderingSection(current, actions)
                "coupon" -> PartyCouponSection(current, actions)
                "voting" -> PartyVotingSection(current, nameById, actions)
                "ready" -> PartyReadySection(current, nameById, actions)
            }

            // Only the host sees the close button. It opens the confirmation dialog rather than
            // closing directly, and it is disabled while another action runs.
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

    // The dialog is composed outside the Column, so it overlays the screen whether or not a
    // snapshot has loaded.
    if (confirmClose.value) {
        AlertDialog(
            onDismissRequest = { confirmClose.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClose.value = false
                    run("Party closed.") {
                        api.partyClose(partyId)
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

/** Reads the current party snapshot. */
private fun readPartyState(state: MutableState<PartyState?>): PartyState? = state.value

/** Reads the text input state. */
private fun readNameInput(state: MutableState<String>): String = state.value

/** Reads the inline error. */
private fun readErrorMessage(state: MutableState<String?>): String? = state.value

/** Writes the inline error. */
private fun writeErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** Reads the busy flag that guards against starting a second action. */
private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

/** Writes the busy flag. */
private fun writeBusyFlag(state: MutableState<Boolean>, value: Boolean) {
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
    // The host branch edits a local draft; guests get a read-only summary.
    if (state.isHost) {
        // The draft is re-created whenever the snapshot's houseRules change, so a save, or a
        // change from elsewhere picked up by polling, resets the draft and drops unsaved local
        // edits.
        val draft = remember(state.houseRules) { mutableStateOf(state.houseRules) }
        PartyRulesEditor(readHouseRules(draft), !actions.busy) { setHouseRules(draft, it) }
        // Save is enabled only when not busy and the draft differs from the server copy. Toggling
        // a switch and toggling it back compares equal again and disables the button.
        val dirty = !actions.busy && readHouseRules(draft) != state.houseRules
        // Sends the draft as it is at click time; the following refresh brings back the server's
        // rules, which re-keys the draft.
        Button(onClick = { actions.run("House rules updated.") { actions.api.partyUpdateRules(actions.partyId, readHouseRules(draft)) } }, enabled = dirty) { Text("Save rules") }
    } else {
        // Collects the names of enabled rules in a fixed order, with disabled rules dropped as
        // nulls.
        val activeRules = listOfNotNull(
            "Chaos Mode".takeIf { state.houseRules.chaosMode },
            "No Repeat Cocktails".takeIf { state.houseRules.noRepeatCocktails },
            "Forced Participation".takeIf { state.houseRules.forcedParticipation },
            "Last Call Lock".takeIf { state.houseRules.lastCallLock },
        )
        // Nothing is drawn when no rule is active. With Chaos Mode and Last Call Lock on, the card
        // reads "Chaos Mode | Last Call Lock".
        if (activeRules.isNotEmpty()) PartyCard("House rules", MaterialTheme.colorScheme.tertiaryContainer) { Text(activeRules.joinToString(" | "), fontWeight = FontWeight.SemiBold) }
    }
}

/**
 * Internal reader for the rules draft; used both for the editor's input and for the payload sent
 * on Save.
 */
internal fun readHouseRules(draft: MutableState<PartyHouseRules>): PartyHouseRules = draft.value

/**
 * Loads the party snapshot. A closed party or a 404 redirects once via [onGone]; other
 * failures only surface an error while no snapshot has been loaded yet.
 */
suspend fun refresh(onGone: (Int) -> Unit, partyId: Int, client: ApiClient, partyState: MutableState<PartyState?>, redirectedFlag: MutableState<Boolean>, error: MutableState<String?>) {
    // The call's outcome is held as a Result: a value on success, or the thrown exception on
    // failure.
    val result = partyCatching { client.partyState(partyId) }
    val snapshot = result.getOrNull()
    if (snapshot != null) {
        // The snapshot is stored even when the party is closed, so the last known state stays on
        // screen while onGone handles navigation.
        setPartyState(partyState, snapshot)
        // The flag is set before onGone runs. Later polls that still see a closed party therefore
        // do not call onGone again.
        if (!snapshot.isOpen && !readRedirectedFlag(redirectedFlag)) { writeRedirectedFlag(redirectedFlag, true); onGone(partyId) }
    } else {
        val failure = result.exceptionOrNull()
        // A 404 is treated like a closed party: the party is gone, so it takes the same one-time
        // redirect path.
        if (failure is ApiException && failure.status == 404) {
            if (!readRedirectedFlag(redirectedFlag)) { writeRedirectedFlag(redirectedFlag, true); onGone(partyId) }
        } else if (readPartyState(partyState) == null) {
            writeErrorMessage(error, failure?.partyMessage())
        }
    }
}

/** Starts [block] unless another action is still running, then reports the outcome and reloads. */
private fun runPartyAction(scope: CoroutineScope, busyFlag: MutableState<Boolean>, statusMessage: MutableState<String?>, error: MutableState<String?>, onGone: (Int) -> Unit, partyId: Int, client: ApiClient, partyState: MutableState<PartyState?>, redirectedFlag: MutableState<Boolean>, success: String, block: suspend () -> PartyState?) {
    if (!readBusyFlag(busyFlag)) {
        writeBusyFlag(busyFlag, true)
        scope.launch {
            try {
                val result = partyCatching { block() }
                if (result.isSuccess) {
                    statusMessage.value = success
                    writeErrorMessage(error, null)
                    refresh(onGone, partyId, client, partyState, redirectedFlag, error)
                } else {
                    writeErrorMessage(error, result.exceptionOrNull()?.partyMessage())
                }
            } finally {
                writeBusyFlag(busyFlag, false)
            }
        }
    }
}

@Composable
private fun PartyOrderingSection(state: PartyState, actions: PartyRoomActions) {
    // Without a round there is nothing to order for, so the section draws nothing.
    val round = state.round ?: return
    // The pick is reset whenever the round or the saved order changes.
    var picked by remember(round.number, state.viewerOrder?.recipeId) {
        mutableStateOf(state.viewerOrder?.recipeId)
    }
    PartyCard(
        title = "Order your drink",
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            if (state.houseRules.forcedParticipation) "Choose one available cocktail from the host inventory. This round does not allow opting out."
            else "Choose one available cocktail from the host inventory or skip this round.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shown only to the host in round 1 while base coupons are not yet assigned, warning that
        // their first submission triggers the coupon allocation.
        if (state.isHost && round.number == 1 && !state.baseCouponsAssigned) {
            PartyBanner("Wait until everyone has joined before locking in your first drink. As soon as you submit your drink, coupons will be allocated randomly among current participants.", false)
        }
        val lastCallDeadlineMs = round.lastCallDeadlineMs
        // The countdown needs both the rule to be on and a deadline from the server. Before enough
        // players have chosen, the deadline is null and no banner shows.
        if (state.houseRules.lastCallLock && lastCallDeadlineMs != null) {
            // The snapshot's clockOffsetMs is passed through so the countdown is measured against
            // the adjusted clock, not the raw device time.
            PartyLastCallBanner(lastCallDeadlineMs, state.clockOffsetMs)
        }
        // Shows the saved server order, which can differ from the current unsaved pick. A saved
        // order without a recipe name reads "none".
        state.viewerOrder?.let {
            Text(
                if (it.isOptOut) "Your order: no drink this round." else "Your order: ${it.recipeName ?: "none"}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Picking only changes local state; nothing is sent until Save.
        PartyRecipePicker(state.availableRecipes, picked, enabled = !actions.busy) { picked = it }
        Button(onClick = {
            val recipeId = picked
            actions.run("Drink order saved.") {
                // The false flag marks this as a real order; opting out sends a null recipe with
                // true instead.
                actions.api.partyOrder(actions.partyId, recipeId, false)
            }
        }, enabled = !actions.busy && picked != null) {
            Text("Save drink choice")
        }
        // Under Forced Participation the opt-out button is replaced by an explanatory line, so the
        // only way to submit is a recipe.
        if (!state.houseRules.forcedParticipation) {
            OutlinedButton(onClick = {
                actions.run("You chose to skip this round.") {
                    actions.api.partyOrder(actions.partyId, null, true)
                }
            }, enabled = !actions.busy) {
                Text("Opt out this round")
            }
        } else {
            Text("Forced Participation is active for this party. Everyone must choose a drink.", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PartyVotingSection(state: PartyState, nameById: Map<Int, String>, actions: PartyRoomActions) {
    // The draft vote target resets to none when the round number changes, so a pick from an
    // earlier round is not carried over.
    var target by remember(state.round?.number) { mutableStateOf<Int?>(null) }
    PartyCard(
        title = "Vote for Drinks Bitch",
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Text("Everyone votes. People who skipped drinks are not eligible.", style = MaterialTheme.typography.bodyMedium)
        // let here returns Unit, not null, so the run branch below, Kotlin's standard run and not
        // PartyRoom's, is taken only when no vote is recorded. Once voted, the picker disappears.
        state.viewerVoteTargetId?.let {
            Text(
                "Your vote: ${nameById[it] ?: "Unknown"}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
        } ?: run {
            // Candidates come only from voterTargets; an id without a participant name shows
            // "Unknown".
            val targets = state.voterTargets.map { PartyPerson(it, nameById[it] ?: "Unknown") }
            PartyPicker("Vote target", targets, target, enabled = !actions.busy) { target = it }
            // The click does nothing while target is null, and the button is also disabled in that
            // case.
            Button(onClick = {
                target?.let { next ->
                    actions.run("Vote submitted.") {
                        actions.api.partyVote(actions.partyId, next)
                    }
                }
            }, enabled = !actions.busy && target != null) {
                Text("Vote")
            }
        }
        // The total is the whole participant count, so with 5 participants and 3 votes it reads "3
        // / 5".
        Text("Votes submitted: ${state.votesCount} / ${state.participants.size}", style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun PartyCouponSection(state: PartyState, actions: PartyRoomActions) {
    // No round means no coupon stage, so nothing is drawn.
    val round = state.round ?: return
    // Everyone except the viewer; only Double Up uses this list, so its targets are not limited to
    // voterTargets.
    val others = state.participants.filter { it.id != state.viewerId }
    // Participants whose ids appear in voterTargets; Deny, The Bitch Switch and, minus the viewer,
    // Shotgun Not Me choose from this list.
    val couponTargets = state.participants.filter { it.id in state.voterTargets }
    // Whether the viewer was Drinks Bitch when the coupon stage began
    val viewerIsDrinksBitch = state.viewerId != null && state.viewerId == round.couponStageDrinksBitchId
    PartyCard("Coupon phase", MaterialTheme.colorScheme.secondaryContainer) {
        Text("Each participant plays one coupon if they have one, or skips.", style = MaterialTheme.typography.bodyMedium)
        Text("If The Bitch Switch is played, its chosen target becomes Drinks Bitch with highest priority.", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        // Uses the round's current Drinks Bitch flag, while the Shotgun check below uses the
        // holder at the start of the coupon stage; the two can differ.
        if (round.viewerIsDrinksBitch) {
            Text("You are currently selected as Drinks Bitch for this round.", fontWeight = FontWeight.SemiBold)
        }
        Text(
            "Your hidden coupons: ${if (state.myCoupons.isEmpty()) "None" else state.myCoupons.joinToString(", ") { partyCouponLabel(it) }}",
            style = MaterialTheme.typography.bodyMedium
        )
        // After the viewer's coupon step is recorded, the skip button and every coupon play are
        // hidden for the rest of the round.
        if (state.viewerCouponDone) {
            Text("You already completed coupon step for this round.", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        } else {
            // Always offered before the step is done, so players without coupons can still finish
            // their part of the coupon stage.
            OutlinedButton(
                enabled = !actions.busy,
                onClick = { actions.run("Coupon step completed.") { actions.api.partySkipCoupon(actions.partyId) } }
            ) { Text("Use/Skip coupon step") }

            // Only a holder who was Drinks Bitch when the stage began gets the picker; other
            // holders see why they cannot play it.
            if ("shotgun_not_me" in state.myCoupons) {
                if (viewerIsDrinksBitch) {
                    // The viewer is removed from the targets, so the role cannot be passed back to
                    // oneself.
                    PartyCouponPlay("shotgun_not_me", "Pass Drinks Bitch to", "Play Shotgun Not Me", couponTargets.filter { it.id != state.viewerId }, actions)
                } else {
                    Text("Shotgun Not Me is only playable by the participant selected as Drinks Bitch before coupon play started.", style = MaterialTheme.typography.bodySmall)
                }
            }
            if ("deny" in state.myCoupons) PartyCouponPlay("deny", "Cancel order for", "Play Deny", couponTargets, actions)
            if ("double_up" in state.myCoupons) PartyCouponPlay("double_up", "Double up with", "Play Double Up", others, actions)
            if ("bitch_switch" in state.myCoupons) PartyCouponPlay("bitch_switch", "Force Drinks Bitch to", "Play The Bitch Switch", couponTargets, actions)
        }
        // Counted against all participants, so "2 / 4" means two of four have played or skipped.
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
    // The selection is keyed on the coupon type, so each coupon's picker keeps its own choice
    // across polls.
    var selected by remember(couponType) { mutableStateOf<Int?>(null) }
    // Drop a selection that is no longer among the targets
    val validSelected = selected?.takeIf { id -> targets.any { it.id == id } }
    // The divider is drawn before the empty check, so a coupon with no targets is still visually
    // separated.
    HorizontalDivider()
    if (targets.isEmpty()) {
        Text("${partyCouponLabel(couponType)}: nobody to target. Players who skipped this round can't be chosen.", style = MaterialTheme.typography.bodySmall)
        // Returns before the picker and button, so an untargetable coupon shows only the
        // explanation.
        return
    }
    // The picker shows validSelected, so a target that drops out of the list after a poll goes
    // back to the placeholder.
    PartyPicker(prompt, targets, validSelected, !actions.busy) { selected = it }
    Button(
        enabled = !actions.busy && validSelected != null,
        onClick = validSelected?.let { target ->
            {
                actions.run("Coupon played.") {
                    actions.api.partyPlayCoupon(actions.partyId, couponType, target)
                }
            }
        } ?: {}
    ) { Text(buttonLabel) }
}

// Ready-phase section of the party room screen: round summary cards, reactions,
// drink orders, and the host's next-round button. Shows nothing while there is no round.
@Composable
private fun PartyReadySection(
    state: PartyState,
    nameById: Map<Int, String>,
    actions: PartyRoomActions,
) {
    // Nothing is drawn while the snapshot has no round.
    val round = state.round ?: return
    // The viewer's own reaction, if any, drives both the highlighted button and the "You reacted"
    // line.
    val viewerReaction = state.reactions.firstOrNull { it.participantId == state.viewerId }
    PartyCard(
        title = "Round ready",
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        // A missing id or an id without a name both read "Not assigned".
        Text(
            "Drinks Bitch: ${round.drinksBitchId?.let { nameById[it] } ?: "Not assigned"}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only the selected Drinks Bitch sees this congratulation card; an unknown viewer name
        // falls back to "legend".
        if (round.viewerIsDrinksBitch) {
            PartyCard(
                title = "Drinks Bitch selected",
                color = MaterialTheme.colorScheme.tertiaryContainer,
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
                color = MaterialTheme.colorScheme.tertiaryContainer,
            ) {
                Text("Notifications", style = MaterialTheme.typography.titleSmall)
                // Only the first six notifications in the snapshot's order are shown.
                state.notifications.take(6).forEach { notification ->
                    Text(notification, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The recap card is hidden when no coupons were played this round.
        if (state.couponRecap.isNotEmpty()) {
            PartyCard(
                title = "Coupons played this round",
                color = MaterialTheme.colorScheme.surface,
            ) {
                state.couponRecap.forEach { coupon ->
                    Text("• $coupon", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        PartyCard(
            title = "React to the reveal",
            color = MaterialTheme.colorScheme.surface,
        ) {
            Text(
                "How do you feel about this round’s coupon chaos?",
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The keys are the values sent to react and compared with stored reactions; the
                // labels are only shown.
                partyReactions.forEach { (key, label) ->
                    val selected = viewerReaction?.reaction == key
                    // The button for the viewer's current reaction gets a filled background.
                    // Pressing any button sends that key, including the one already chosen.
                    TextButton(
                        onClick = { actions.run("Reaction sent.") { actions.api.partyReact(actions.partyId, key) } },
                        enabled = !actions.busy,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.textButtonColors(containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent),
                    ) {
                        Text(label, maxLines = 1, softWrap = false)
                    }
                }
            }
            // Stored reactions are mapped back to labels; a key not in partyReactions is shown
            // raw, so "heroic" reads "Heroic" but an unknown "meh" reads "meh".
            if (viewerReaction != null) Text("You reacted ${partyReactions.toMap()[viewerReaction.reaction] ?: viewerReaction.reaction}.")
            // At most the first six reactions are listed; unknown participant ids read "Player".
            state.reactions.take(6).forEach { reaction ->
                Text("• ${nameById[reaction.participantId] ?: "Player"} ${partyReactions.toMap()[reaction.reaction] ?: reaction.reaction}.")
            }
        }
        PartyCard(
            title = "Final drink order",
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Every participant sees the final order list; each line shows recipe, quantity and
            // who it is for.
            state.finalOrders.forEach { drink ->
                Text(
                    "${drink.recipeName} × ${drink.quantity} — ${drink.participantName}",
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(4.dp))
            }
        }
        // Only the Drinks Bitch gets the expandable prepare list; others see a note instead.
        if (round.viewerIsDrinksBitch) {
            PartyCard(
                title = "Prepare these drinks",
                color = MaterialTheme.colorScheme.surface,
            ) {
                state.prepareOrders.forEach { PartyPrepareItem(it) }
            }
        } else {
            Text(
                "Orders are shown to the selected Drinks Bitch for preparation.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (state.isHost) {
            // Host-only. The following refresh brings the new round and status, which swaps this
            // section for the ordering one.
            Button(
                onClick = { actions.run("Next round started.") { actions.api.partyNextRound(actions.partyId) } },
                enabled = !actions.busy,
            ) { Text("Start next round") }
        }
    }
}

@Composable
private fun PartyPrepareItem(order: PartyPrepareOrder) {
    // Each item's expanded state is independent and not keyed, so it persists across polls while
    // the item stays in composition.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The quantity suffix appears only above one, so a quantity of 2 reads "<name>: Mojito
            // x2" and a quantity of 1 shows no suffix.
            Text(
                "${order.participantName}: ${order.recipeName}${if (order.quantity > 1) " x${order.quantity}" else ""}",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Hide recipe" else "Recipe")
            }
        }
        if (expanded) {
            val recipe = order.recipe
            // An order without recipe data still expands, but shows a notice instead of
            // ingredients.
            if (recipe == null) {
                Text(
                    "Recipe details are unavailable for this drink.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(recipe.category, style = MaterialTheme.typography.labelMedium)
                Text(
                    "Ingredients",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                // One row per ingredient: the name takes the remaining width and the quantity text
                // is right-aligned.
                recipe.ingredients.forEach { line ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            line.ingredient,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(line.quantity, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // A blank method string is skipped rather than drawn as an empty line.
                if (recipe.method.isNotBlank()) {
                    Text(recipe.method, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Drawn after every item, expanded or not, to separate it from the next.
        HorizontalDivider()
    }
}

private fun setLastCallValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * refresh stores each successfully loaded snapshot through this; writing the state causes readers
 * of it to recompose.
 */
private fun setPartyState(state: MutableState<PartyState?>, value: PartyState) {
    state.value = value
}

/**
 * Writes the given value into the state; Compose readers of that state recompose after the write.
 */
internal fun setRoomNameState(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setRoomTextState(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The rules editor writes each change to the local draft through this, which re-enables Save when
 * the draft differs from the server rules.
 */
private fun setHouseRules(state: MutableState<PartyHouseRules>, value: PartyHouseRules) {
    state.value = value
}

private fun setOrderingSelection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setVotingSelection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setCouponSelection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
