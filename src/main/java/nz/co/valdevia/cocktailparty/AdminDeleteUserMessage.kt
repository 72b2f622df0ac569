/*
 * Runs the client's admin delete for one user id and returns formMessage's string for the result.
 */
package nz.co.valdevia.cocktailparty

suspend fun adminDeleteUserMessage(client: ApiClient, id: Int): String {
    return formMessage(client.adminDeleteUser(id))
}
