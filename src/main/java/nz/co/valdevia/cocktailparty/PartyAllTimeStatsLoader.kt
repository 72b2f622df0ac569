/*
 * Fetches all-time party statistics by returning the API client's partyAllTimeStats result
 * unchanged.
 */
package nz.co.valdevia.cocktailparty

suspend fun loadPartyAllTimeStats(api: ApiClient): PartyAllTimeStats =
    api.partyAllTimeStats()
