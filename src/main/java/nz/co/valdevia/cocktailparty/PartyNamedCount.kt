/*
 * Pairs a name with a count and a tied flag, and equality compares all three.
 */
package nz.co.valdevia.cocktailparty

data class PartyNamedCount(
    val name: String,
    val count: Int,
    val tied: Boolean
)
