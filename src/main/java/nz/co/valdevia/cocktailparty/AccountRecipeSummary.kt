/*
 * Compact recipe row holding id, name, category and three Boolean flags, with no note text.
 */
package nz.co.valdevia.cocktailparty

data class AccountRecipeSummary(
    val id: Int,
    val name: String,
    val category: String,
    val isCustom: Boolean,
    val isFavourite: Boolean,
    val hasPrivateNote: Boolean
)
