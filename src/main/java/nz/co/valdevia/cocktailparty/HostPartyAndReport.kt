/*
 * Hosts a party through partyCatching and maps the result onto the shared UI state. On success the
 * message is set and the error cleared; on failure the error is set and the message cleared.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

/** Host a party from the configured house rules, then report success and refresh. */
internal suspend fun hostPartyAndReport(
    client: ApiClient,
    hostRules: MutableState<PartyHouseRules>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    reloadKey: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    val result = partyCatching { hostParty(client, hostRules) }
    result.onSuccess { opened ->
        message.value = "Party created. Share the code ${opened.code} with your guests."
        error.value = null
        reloadKey.value += 1
    }
    result.onFailure { error.value = it.partyMessage(); message.value = null }
    // Runs after both branches, so busy is cleared whatever the outcome.
    busy.value = false
}
