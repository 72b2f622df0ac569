/*
 * Deletes the selected recipe and clears the selection; a null selection throws at the !! call.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

internal suspend fun deleteRecipe(api: ApiClient, selectedRecipeId: MutableState<Int?>): String {
    val message = api.adminDeleteRecipe(selectedRecipeId.value!!).formMessage()
    selectedRecipeId.value = null
    return message
}
