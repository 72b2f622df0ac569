/*
 * Error carrying the server's message and the HTTP status code.
 */
package nz.co.valdevia.cocktailparty

class ApiException(message: String, val status: Int) : Exception(message)
