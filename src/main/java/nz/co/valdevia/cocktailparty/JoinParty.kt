package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

/** Top-level form of the join `partyCatching` block. */
internal suspend fun joinParty(client: ApiClient, joinCode: MutableState<String>): PartyOpen =
    client.partyJoin(joinCode.value)
