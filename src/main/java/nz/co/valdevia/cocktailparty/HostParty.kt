package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

/** Top-level form of the host `partyCatching` block: host a party with the
 *  current house rules. */
internal suspend fun hostParty(
    client: ApiClient,
    hostRules: MutableState<PartyHouseRules>,
): PartyOpen = client.partyHost(hostRules.value)
