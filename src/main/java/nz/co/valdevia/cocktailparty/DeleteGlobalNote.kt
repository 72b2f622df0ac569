/*
 * Deletes the shared note for the selected ingredient, then returns a fixed confirmation message.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

suspend fun deleteGlobalNote(api: ApiClient, selectedIngredient: MutableState<String>): String {
    api.adminDeleteGlobalNote(selectedIngredient.value)
    return "Global ingredient note deleted."
}
