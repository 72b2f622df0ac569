/*
 * Immutable value that bundles one recipe's fields, ingredient lines, note maps and cabinetMatches
 * lists into a single object.
 */
package nz.co.valdevia.cocktailparty

/**
 * Equality, hashCode and copy cover all thirteen properties, comparing collection contents.
 */
data class AccountRecipeFull(
    val id: Int,
    val name: String,
    val category: String,
    val imageUrl: String,
    val method: String,
    val isFavourite: Boolean,
    val isCustom: Boolean,
    val measurementUnit: String,
    val ingredients: List<IngredientLine>,
    val privateNote: String,
    val globalNotes: Map<String, String>,
    val personalNotes: Map<String, String>,
    val cabinetMatches: Map<String, List<String>>
)
