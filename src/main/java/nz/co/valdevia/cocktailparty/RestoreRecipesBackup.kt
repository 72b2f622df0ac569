/*
 * Uploads the chosen backup bytes and filename through the admin restore call, then builds a
 * summary from the JSON reply.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun restoreRecipesBackup(
    api: ApiClient,
    adminCard: ColumnScope,
    restoreBytes: MutableState<ByteArray?>,
    restoreFilename: MutableState<String>,
): String {
    // restoreBytes must be set; if it is null, the !! throws before any request is made.
    val result = api.adminRestoreRecipesBackup(restoreBytes.value!!, restoreFilename.value)
    // On an error, restoreBytes stays set, so the same file can be sent again.
    if (result.error != null) throw IllegalStateException(result.error)
    restoreBytes.value = null
    // A reply that is not JSON still counts as success; the counts then show as 0.
    val body = runCatching { JSONObject(result.body) }.getOrNull()
    // A missing count reads as 0, so the reply {"restoredRecipes":12} gives "12 recipes and 0
    // ingredient lines".
    return "Recipes restored. ${body?.optInt("restoredRecipes") ?: 0} recipes and " +
        "${body?.optInt("restoredIngredients") ?: 0} ingredient lines loaded."
}
