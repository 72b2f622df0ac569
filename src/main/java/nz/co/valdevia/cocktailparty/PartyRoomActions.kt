/*
 * Groups an ApiClient, party id, busy flag and a runner taking a String and suspend block.
 */
package nz.co.valdevia.cocktailparty

internal class PartyRoomActions(
    val api: ApiClient,
    val partyId: Int,
    val busy: Boolean,
    val run: (String, suspend () -> Unit) -> Unit,
)
