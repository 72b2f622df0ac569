/*
 * Immutable result of one scan: an ingredient string plus three Boolean flags set independently.
 */
package nz.co.valdevia.cocktailparty

data class AccountScanResult(
    val matched: Boolean,
    val ingredient: String,
    val learnedMapping: Boolean,
    val remapped: Boolean
)
