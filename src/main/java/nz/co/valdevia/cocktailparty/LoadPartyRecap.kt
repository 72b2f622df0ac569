package nz.co.valdevia.cocktailparty

/** Top-level adapter so the `partyRecap` API call can be passed as a
 *  `suspend (ApiClient, Int) -> PartyRecap` loader. */
internal suspend fun loadPartyRecap(client: ApiClient, partyId: Int): PartyRecap = client.partyRecap(partyId)
