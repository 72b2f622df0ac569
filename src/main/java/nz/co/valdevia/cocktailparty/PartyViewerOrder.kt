/*
 * Describes the viewer's order as a nullable recipe id and name plus an opt-out flag.
 */
package nz.co.valdevia.cocktailparty

data class PartyViewerOrder(
    val recipeId: Int?,
    val recipeName: String?,
    val isOptOut: Boolean,
)
