package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

/** Join a party by the code in the field, then report success and refresh. */
internal suspend fun joinPartyAndReport(
    client: ApiClient,
    joinCode: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    reloadKey: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    val result = partyCatching { joinParty(client, joinCode) }
    result.onSuccess {
        message.value = "Joined party."
        error.value = null
        // The code is cleared only on success, so a failed code stays in the field for correction.
        joinCode.value = ""
        reloadKey.value += 1
    }
    result.onFailure { error.value = it.partyMessage(); message.value = null }
    // Re-enables the controls whichever way the join ended.
    busy.value = false
}
