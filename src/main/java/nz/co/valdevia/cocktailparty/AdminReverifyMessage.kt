/*
 * Asks the client to require reverification of one user id and returns formMessage's string for
 * the result.
 */
package nz.co.valdevia.cocktailparty

suspend fun adminReverifyMessage(client: ApiClient, id: Int): String {
    return formMessage(client.adminRequireReverification(id))
}
