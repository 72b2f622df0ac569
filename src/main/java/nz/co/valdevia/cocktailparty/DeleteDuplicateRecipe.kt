/*
 * Deletes a recipe by id through the API and returns its success text or a fallback.
 */
package nz.co.valdevia.cocktailparty

import org.json.JSONObject

/**
 * A recipe without an id is sent as 0, since optInt falls back to zero.
 */
suspend fun deleteDuplicateRecipe(api: ApiClient, recipe: JSONObject): String {
    val response = api.adminDeleteDuplicateRecipe(recipe.optInt("id"))
    return response.optString("success", "Duplicate recipe deleted.")
}
