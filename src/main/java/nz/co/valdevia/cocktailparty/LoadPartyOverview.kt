package nz.co.valdevia.cocktailparty

/** Top-level adapter so the `partyOverview` API call can be passed
 *  as a `suspend (ApiClient) -> PartyOverview` loader. */
internal suspend fun loadPartyOverview(client: ApiClient): PartyOverview = client.partyOverview()
