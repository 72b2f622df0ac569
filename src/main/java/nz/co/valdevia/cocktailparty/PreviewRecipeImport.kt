/*
 * Asks the server for an import preview of a requested recipe and turns the query parameters of
 * the returned location into a small JSON preview.
 */
package nz.co.valdevia.cocktailparty

import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun previewRecipeImport(
    api: ApiClient,
    requested: String,
    preview: MutableState<JSONObject?>
): String {
    val result = api.adminPreviewRecipe(requested)
    val location = result.location ?: throw IllegalStateException(result.error ?: "Unable to preview recipe.")
    val uri = Uri.parse(location)
    // The error parameter is checked first, so it fails the call even when a match is also
    // present; on any throw, preview keeps its previous value.
    uri.getQueryParameter("error")?.let { throw IllegalStateException(it) }
    val matchedName = uri.getQueryParameter("previewMatchedName")
        ?: throw IllegalStateException(uri.getQueryParameter("success") ?: "No matching cocktail found online.")
    // Missing fields become empty strings, and the ingredient count stays a string that defaults
    // to "0".
    preview.value = JSONObject()
        .put("requested", requested)
        .put("matched", matchedName)
        .put("category", uri.getQueryParameter("previewCategory").orEmpty())
        .put("image", uri.getQueryParameter("previewImageUrl").orEmpty())
        .put("ingredients", uri.getQueryParameter("previewIngredientCount") ?: "0")
        .put("duplicateName", uri.getQueryParameter("previewDuplicateName").orEmpty())
    return "Preview ready: $matchedName"
}
