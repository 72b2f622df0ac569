package nz.co.valdevia.cocktailparty

/**
 * Equality includes the recipe snapshot, so differing cards make orders unequal.
 */
data class PartyPrepareOrder(
    val participantName: String,
    val recipeName: String,
    val quantity: Int,
    /** Snapshot of the ordered recipe, if one is attached. */
    val recipe: PartyRecipeCard?,
)
