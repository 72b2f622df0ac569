/*
 * Holds one entry's key, title and subtitle as an immutable value with generated equality and
 * copy.
 */
package nz.co.valdevia.cocktailparty

data class MoreEntry(
    val key: String,
    val title: String,
    val subtitle: String
)
