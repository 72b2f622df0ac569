/*
 * Renders the Cocktail Party home screen, the all-time stats screen, and the recap and highlight
 * cards they share, all fed by suspend calls on ApiClient. Each screen keeps its data in
 * remembered state and reloads it through a LaunchedEffect keyed on a reloadKey counter. Any
 * action that changes server state bumps that counter instead of fetching directly. Loads go
 * through partyCatching, which turns failures into a Result but lets coroutine cancellation pass
 * through, and partyMessage turns any failure into banner text.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Shows the party home screen. The message and error fields drive two independent banners and
 * overview drives the main body. loadError is only shown while overview is still null.
 */
@Composable
fun PartyScreen(api: ApiClient, onBack: () -> Unit) {
    // Coroutines launched here belong to this composition, so pending host, join or recap calls
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null until the first successful load. A later failed reload keeps the old value, so the
    // stale overview stays on screen and the new loadError is not displayed.
    var overview by remember { mutableStateOf<PartyOverview?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Shared by the host and join buttons, so neither can be pressed while either request is in
    // flight.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Shown above the body until dismissed. Each successful showRecap call replaces it.
    var recap by remember { mutableStateOf<PartyRecap?>(null) }
    // Edited locally through the toggles and sent only when the host button is pressed. It starts
    // from PartyHouseRules() defaults.
    val houseRules = remember { mutableStateOf(PartyHouseRules()) }
    val joinCodeState = remember { mutableStateOf("") }
    var joinCode by joinCodeState
    // Incrementing this restarts the LaunchedEffect below. For example, going from 0 to 1 fetches
    // the overview again.
    val reloadKeyState = remember { mutableStateOf(0) }
    var reloadKey by reloadKeyState

    // Loads the recap of a finished party; a failure is shown as an error banner.
    fun showRecap(partyId: Int) {
        // Each call starts its own coroutine. If two recaps are requested quickly, whichever
        // response arrives last is the one shown.
        scope.launch {
            partyCatching { loadPartyRecap(api, partyId) }
                .onSuccess { recap = it }
                .onFailure { error = it.partyMessage() }
        }
    }

    // Runs on first composition and again on every reloadKey change. A change cancels any load
    // still running before the new one starts.
    LaunchedEffect(reloadKey) {
        partyCatching { loadPartyOverview(api) }
            .onSuccess {
                overview = it
                // Clears an earlier load failure once a fetch succeeds.
                loadError = null
            }
            .onFailure { loadError = it.partyMessage() }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Party", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The success and error banners are independent; each action sets message or error without
        // always clearing the other.
        message?.let { PartyBanner(it, false) }
        error?.let { PartyBanner(it, true) }
        recap?.let { item ->
            PartyRecapCard(item) { recap = null }
        }

        // When overview is null, the elvis branch below shows either the load error with a retry
        // button or a spinner.
        overview?.let { current ->
            val openParty = current.openParty
            if (openParty != null) {
                // While a party is open, the room replaces the host and join cards. Closing it
                // sets the message, reloads the overview and fetches that party's recap.
                PartyRoom(
                    api = api,
                    open = openParty,
                    onClosed = { partyId ->
                        message = "Party closed."
                        error = null
                        reloadKey++
                        showRecap(partyId)
                    },
                )
            } else {
                PartyCard("Host a Cocktail Party", MaterialTheme.colorScheme.primaryContainer) {
                    partyCardContent(current, scope, api, houseRules, busyState, messageState, errorState, reloadKeyState)
                }
                PartyCard("Join a Cocktail Party", MaterialTheme.colorScheme.secondaryContainer) {
                    Text("Enter a party code from the host, then choose your drink each round and take part in voting and coupons.", style = MaterialTheme.typography.bodyMedium)
                    // Input is uppercased and cut to 12 characters. Typing "abc" stores "ABC", and
                    // pasting 15 characters keeps the first 12.
                    OutlinedTextField(
                        value = joinCode,
                        onValueChange = { joinCode = it.uppercase().take(12) },
                        label = { Text("Party code") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Unlike the host button, this one sets busy before launching, so it disables
                    // in the same frame as the click. finally clears it afterwards.
                    Button(
                        onClick = {
                            busy = true
                            scope.launch { joinPartyAndReport(api, joinCodeState, messageState, errorState, reloadKeyState, busyState) }
                        },
                        enabled = !busy && joinCode.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
                    ) { Text("Join party") }
                }
            }

            // Listed under either branch, so finished parties stay visible while a party is open.
            if (current.recentParties.isNotEmpty()) {
                PartyCard("Finished parties", MaterialTheme.colorScheme.surfaceVariant) {
                    current.recentParties.forEach { item ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Party ${item.code}", fontWeight = FontWeight.SemiBold)
                                Text(
                                    "${if (item.isHost) "Hosted" else "Joined"}${item.closedAt?.let { " - ${it.take(10)}" } ?: ""}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Loads this party's recap into the card at the top of the screen.
                            OutlinedButton(onClick = { showRecap(item.partyId) }) {
                                Text("View recap")
                            }
                        }
                    }
                }
            }
        } ?: if (loadError != null) {
            // loadError is a delegated state property, so it cannot be smart-cast after the null
            // check above. The elvis only satisfies the type.
            PartyBanner(loadError ?: "", true)
            // Clearing loadError first shows the spinner while the retry runs.
            Button(onClick = { loadError = null; reloadKey++ }) { Text("Try again") }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) { CircularProgressIndicator() }
        }

        // The help card and footer are shown in every state: loading, error or loaded.
        PartyHelpCard()
        ValdeviaFooter()
    }
}

/**
 * Shows lifetime totals and highlights across all parties, with its own load, error and retry
 * cycle, inside a Scaffold whose back button calls onBack.
 */
@Composable
fun PartyStatsScreen(api: ApiClient, onBack: () -> Unit) {
    var stats by remember { mutableStateOf<PartyAllTimeStats?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableStateOf(0) }

    // Refetches on first composition and on each retry. A success clears any earlier error.
    LaunchedEffect(reloadKey) {
        partyCatching { loadPartyAllTimeStats(api) }
            .onSuccess { stats = it; error = null }
            .onFailure { error = it.partyMessage() }
    }

    Scaffold(
        topBar = {
            BrandTopBar(
                title = "Party stats",
                navigation = {
                    PartyStatsBackButton(onBack) { Text("<== Back", style = MaterialTheme.typography.labelMedium) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Every Party, One Scoreboard", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Lifetime metrics across all parties ever held in Cocktail Party.", style = MaterialTheme.typography.bodyMedium)

            // Once stats exist they stay on screen. A failed retry sets error, but the banner
            // shows only while stats is null.
            stats?.let { current ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    PartyStatTile("Total parties", current.totalParties.toString(), "Closed: ${current.closedParties}", Modifier.weight(1f))
                    PartyStatTile("Total rounds", current.totalRounds.toString(), null, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    PartyStatTile("Drinks ordered", current.totalDrinksOrdered.toString(), null, Modifier.weight(1f))
                    PartyStatTile("Coupons played", current.totalCouponsPlayed.toString(), "Bitch Switch: ${current.totalBitchSwitchPlayed}", Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    PartyStatTile("Participant joins", current.totalParticipantJoins.toString(), null, Modifier.weight(1f))
                    PartyStatTile("Unique participants", current.uniqueParticipants.toString(), null, Modifier.weight(1f))
                }
                // Uses the same highlight cards as the recap, here fed with all-time values.
                PartyHighlights(current.mostOrderedCocktail, current.mostFrequentDrinksBitch, current.biggestDenyVictim, current.biggestDoubleUpBeneficiary)
            } ?: run {
                // With no stats, an error shows a banner and a retry button. With no error either,
                // a spinner is shown.
                error?.let {
                    PartyBanner(it, true)
                    TextButton(onClick = { error = null; reloadKey++ }) { Text("Try again") }
                } ?: Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) { CircularProgressIndicator() }
            }
        }
    }
}

/**
 * Shows one headline number, with an optional smaller note underneath when note is non-null.
 */
@Composable
private fun PartyStatTile(title: String, value: String, note: String?, modifier: Modifier) {
    PartyCard(title, MaterialTheme.colorScheme.surfaceVariant, modifier) {
        Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Renders four highlight cards. A null value shows fixed placeholder text instead, and a tied
 * entry gets ", tied" appended; for example, a count of 3 that is tied reads "(3 rounds, tied)".
 */
@Composable
fun PartyHighlights(cocktail: PartyCocktailCount?, bitch: PartyNamedCount?, deny: PartyNamedCount?, doubleUp: PartyNamedCount?) {
    PartyCard("Most Ordered Cocktail", MaterialTheme.colorScheme.primaryContainer) {
        Text(cocktail?.let { "${it.name} (${it.servings} servings)" } ?: "No cocktail orders recorded yet.", style = MaterialTheme.typography.bodyMedium)
    }
    PartyCard("Most Frequent Drinks Bitch", MaterialTheme.colorScheme.tertiaryContainer) {
        Text(bitch?.let { "${it.name} (${it.count} rounds${if (it.tied) ", tied" else ""})" } ?: "No drinks-bitch assignments recorded yet.", style = MaterialTheme.typography.bodyMedium)
    }
    PartyCard("Biggest Deny Victim", MaterialTheme.colorScheme.secondaryContainer) {
        Text(deny?.let { "${it.name} (${it.count} denies${if (it.tied) ", tied" else ""})" } ?: "No deny effects recorded yet.", style = MaterialTheme.typography.bodyMedium)
    }
    PartyCard("Biggest Double Up Beneficiary", MaterialTheme.colorScheme.surfaceVariant) {
        Text(doubleUp?.let { "${it.name} (${it.count} boosts${if (it.tied) ", tied" else ""})" } ?: "No double-up effects recorded yet.", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Summarises one party: its code, coupon total and the four highlights. The Dismiss button hands
 * control back through onDismiss.
 */
@Composable
fun PartyRecapCard(recap: PartyRecap, onDismiss: () -> Unit) {
    PartyCard("Party recap - ${recap.code}", MaterialTheme.colorScheme.primaryContainer) {
        Text("Coupons played: ${recap.totalCouponsPlayed}", style = MaterialTheme.typography.bodyMedium)
        Spacer4()
        PartyHighlights(recap.mostOrderedCocktail, recap.mostFrequentDrinksBitch, recap.biggestDenyVictim, recap.biggestDoubleUpBeneficiary)
        TextButton(onClick = onDismiss) { Text("Dismiss") }
    }
}

/**
 * Adds a fixed 4 dp gap between the coupon total and the highlights.
 */
@Composable
private fun Spacer4() {
    Spacer(Modifier.size(4.dp))
}

/**
 * Runs block and wraps its value or any Exception in a Result, so callers can chain onSuccess and
 * onFailure.
 */
suspend fun <T> partyCatching(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (t: CancellationException) {
        throw t
    } catch (t: Exception) {
        Result.failure(t)
    }

/**
 * Uses the throwable's message when it has visible text. A null or blank message falls back to a
 * generic sentence.
 */
fun Throwable.partyMessage(): String = message?.takeIf { it.isNotBlank() } ?: "Something went wrong."
