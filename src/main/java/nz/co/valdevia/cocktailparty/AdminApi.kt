/*
 * Wraps the server's admin endpoints as ApiClient extension functions. One read helper builds a
 * query-encoded path under the mobile admin prefix and returns parsed JSON. Each action either
 * maps its arguments to string form fields for postForm, which returns a FormResult, or builds a
 * JSON body for sendJson with an explicit HTTP method. Integer and boolean arguments are turned
 * into strings for forms, and some actions add fixed confirmation fields the server expects.
 */
package nz.co.valdevia.cocktailparty

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&" in the map's
 * iteration order. For example, mapOf("page" to "2", "q" to "a b") gives "?page=2&q=a+b", since
 * URLEncoder writes a space as "+". An empty map adds no "?".
 */
suspend fun ApiClient.adminData(resource: String, query: Map<String, String> = emptyMap()): JSONObject {
    // takeIf yields null for an empty map, and orEmpty turns that null into "", which the return
    // line checks.
    val suffix = query.entries.takeIf { it.isNotEmpty() }?.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
    }.orEmpty()
    return getJson("/api/mobile/admin/$resource" + if (suffix.isEmpty()) "" else "?$suffix")
}

suspend fun ApiClient.adminUserRole(userId: Int, role: String) =
    postForm("/api/admin/users/set-role", mapOf("userId" to userId.toString(), "role" to role))

/**
 * The flag goes out as "1" or "0" under the field name "disable".
 */
suspend fun ApiClient.adminUserDisabled(userId: Int, disabled: Boolean) = postForm(
    "/api/admin/users/set-disabled",
    mapOf("userId" to userId.toString(), "disable" to if (disabled) "1" else "0")
)

/**
 * Credits are passed through as the caller's raw string, with no numeric parsing on this side.
 */
suspend fun ApiClient.adminHostPasses(userId: Int, credits: String) = postForm(
    "/api/admin/users/set-host-passes",
    mapOf("userId" to userId.toString(), "credits" to credits)
)

suspend fun ApiClient.adminRequireReverification(userId: Int) =
    postForm("/api/admin/users/require-reverification", mapOf("userId" to userId.toString()))

suspend fun ApiClient.adminCreateRecipe(fields: Map<String, String>) =
    postForm("/api/admin/recipes/create", fields)

suspend fun ApiClient.adminUpdateRecipe(fields: Map<String, String>) =
    postForm("/api/admin/recipes/update", fields)

/**
 * Every delete carries the fixed confirmDelete value "DELETE" together with the id.
 */
suspend fun ApiClient.adminDeleteRecipe(recipeId: Int) = postForm(
    "/api/admin/recipes/delete",
    mapOf("recipeId" to recipeId.toString(), "confirmDelete" to "DELETE")
)

suspend fun ApiClient.adminImportRecipe(name: String) =
    postForm("/api/admin/recipes/import-by-name", mapOf("name" to name, "confirmed" to "1"))

suspend fun ApiClient.adminPromoteCustomRecipe(recipeId: Int) =
    postForm("/api/admin/recipes/promote-custom", mapOf("recipeId" to recipeId.toString()))

/**
 * Passing false sends mode "dry-run", and true sends "apply".
 */
suspend fun ApiClient.adminConvertMetric(apply: Boolean) =
    postForm("/api/admin/recipes/convert-metric", mapOf("mode" to if (apply) "apply" else "dry-run"))

suspend fun ApiClient.adminMarkFeedbackRead(messageId: Int) =
    postForm("/api/admin/feedback/mark-read", mapOf("messageId" to messageId.toString()))

suspend fun ApiClient.adminSaveGlobalNote(ingredient: String, note: String) =
    postForm("/api/admin/ingredients/global-note", mapOf("ingredient" to ingredient, "note" to note))

/**
 * This removal uses DELETE with a JSON body through sendJson rather than a form post.
 */
suspend fun ApiClient.adminDeleteGlobalNote(ingredient: String) = sendJson(
    "DELETE",
    "/api/admin/ingredients/global-note",
    JSONObject().put("ingredient", ingredient)
)

suspend fun ApiClient.adminMergeIngredient(canonical: String, duplicate: String) = sendJson(
    "POST",
    "/api/admin/ingredients/merge-duplicate",
    JSONObject().put("canonicalIngredient", canonical).put("duplicateIngredient", duplicate)
)

suspend fun ApiClient.adminSaveBarcode(barcode: String, ingredient: String) = postForm(
    "/api/admin/barcode-mappings",
    mapOf("intent" to "save", "barcode" to barcode, "ingredient" to ingredient)
)

suspend fun ApiClient.adminDeleteBarcode(barcode: String) = sendJson(
    "DELETE",
    "/api/admin/barcode-mappings",
    JSONObject().put("barcode", barcode)
)

/**
 * The parents are copied into a JSONArray in list order, so an empty list sends an empty array.
 */
suspend fun ApiClient.adminSaveIngredientParents(ingredient: String, parents: List<String>) = sendJson(
    "POST",
    "/api/mobile/admin/ingredients",
    JSONObject()
        .put("ingredient", ingredient)
        .put("parentIngredients", JSONArray().also { array -> parents.forEach(array::put) })
)

/**
 * Sends a multipart upload with the file part only and no extra fields, labelled application/json.
 */
suspend fun ApiClient.adminRestoreBackup(bytes: ByteArray, filename: String) = postForm(
    "/api/admin/database/restore",
    file = FormFile("backupFile", filename, "application/json", bytes)
)

suspend fun ApiClient.adminRestoreRecipesBackup(bytes: ByteArray, filename: String) = postForm(
    "/api/admin/recipes/restore",
    file = FormFile("backupFile", filename, "application/json", bytes)
)

suspend fun ApiClient.adminDeleteUser(userId: Int) =
    postForm("/api/admin/users/delete", mapOf("userId" to userId.toString()))

/**
 * Unlike the form calls, recipeId is sent as a JSON number rather than a string.
 */
suspend fun ApiClient.adminDeleteDuplicateRecipe(recipeId: Int) =
    sendJson("POST", "/api/admin/recipes/delete-duplicate", JSONObject().put("recipeId", recipeId))

suspend fun ApiClient.adminPreviewRecipe(name: String) =
    postForm("/api/admin/recipes/preview-import-by-name", mapOf("name" to name))

suspend fun ApiClient.adminImportAdditionalRecipes(count: String) =
    postForm("/api/admin/recipes/import-additional", mapOf("count" to count))
