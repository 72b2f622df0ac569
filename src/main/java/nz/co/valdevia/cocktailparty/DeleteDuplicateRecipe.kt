package nz.co.valdevia.cocktailparty

import org.json.JSONObject

suspend fun deleteDuplicateRecipe(api: ApiClient, recipe: JSONObject): String {
    // optInt gives 0 when "id" is missing or not a number.
    val recipeID = recipe.optInt("id")
    val response = api.adminDeleteDuplicateRecipe(recipeID)
    // Shows the server's "success" message when present, otherwise this fixed text.
    return response.optString("success", "Duplicate recipe deleted.")
}
