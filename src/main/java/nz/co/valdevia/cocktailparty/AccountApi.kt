/*
 * Turns JSON from the account endpoints into typed models and provides shared Compose pieces for
 * account screens. Each ApiClient extension calls getJson, postForm or sendJson on a path and maps
 * fields with opt accessors, so a missing key becomes an empty string, false, 0 or a stated
 * default; get accessors on ids, names and required arrays throw instead. AccountLoader runs one
 * of these suspend loaders inside a LaunchedEffect and shows a spinner, an error with Retry, or
 * the content. Both refresh and Retry bump a counter that restarts the effect. AccountScaffold
 * wraps a screen in a top bar whose back arrow and the system back gesture both call onBack.
 */
package nz.co.valdevia.cocktailparty

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Reads each index with getJSONObject, so an element that is not an object throws rather than
 * being skipped; an empty array gives an empty list.
 */
fun JSONArray.accountObjects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

fun JSONArray.accountStrings(): List<String> =
    (0 until length()).map { getString(it) }

/**
 * Returns an empty map when the key is absent or its value is not an object; otherwise every
 * nested key maps to its optString value.
 */
fun JSONObject.accountStringMap(name: String): Map<String, String> {
    val obj = optJSONObject(name) ?: return emptyMap()
    return obj.keys().asSequence().associateWith { key -> obj.optString(key) }
}

/**
 * A nested value that is not an array maps to an empty list rather than dropping the key, so
 * callers still see that key.
 */
fun JSONObject.accountListMap(name: String): Map<String, List<String>> {
    val obj = optJSONObject(name) ?: return emptyMap()
    return obj.keys().asSequence().associateWith { key ->
        obj.optJSONArray(key)?.accountStrings() ?: emptyList()
    }
}

@Composable
fun AccountScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Routes the system back gesture to the same onBack as the arrow, so both leave the screen the
    // same way.
    BackHandler(onBack = onBack)
    Scaffold(topBar = {
        BrandTopBar(
            title = title,
            navigation = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
            actions = actions,
        )
    }) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

@Composable
fun AccountLoading() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
fun AccountMessage(
    text: String,
    error: Boolean,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.bodyMedium,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
    )
}

/**
 * Shows content once load has produced a value and passes a refresh lambda that re-runs load;
 * content keeps showing the last value while a refresh runs.
 */
@Composable
fun <T : Any> AccountLoader(
    load: suspend () -> T,
    content: @Composable (value: T, refresh: () -> Unit) -> Unit,
) {
    var data by remember { mutableStateOf<T?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping this counter re-runs the load effect.
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on reload, so each increment cancels any running load and starts a new one; the first
    // composition runs it once with the key at 0.
    LaunchedEffect(reload) {
        // Clearing the error makes the screen fall back to the spinner during a retry when there
        // is no data yet.
        error = null
        try {
            // data is not reset before loading, so an earlier value stays visible until the new
            // one arrives.
            data = load()
        } catch (e: Exception) {
            // Exceptions with no message still produce visible text.
            error = e.message ?: "Request failed"
        }
    }
    val currentData = data
    val currentError = error
    // Data is checked before the error, so a failed refresh after a successful load keeps showing
    // the old content and does not surface the error.
    if (currentData != null) {
        content(currentData) { reload++ }
    } else if (currentError != null) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AccountMessage(currentError, error = true)
            // Incrementing reload re-keys the effect above; for example 0 becomes 1 and load runs
            // again.
            Button(onClick = { reload++ }) { Text("Retry") }
        }
    } else {
        AccountLoading()
    }
}

/**
 * Missing string fields become empty strings, hasPremium becomes false and measurementUnit becomes
 * "metric".
 */
suspend fun ApiClient.accountProfile(): AccountProfile {
    val json = getJson("/api/mobile/profile")
    return AccountProfile(
        email = json.optString("email"),
        role = json.optString("role"),
        hasPremium = json.optBoolean("hasPremium"),
        fullName = json.optString("fullName"),
        dateOfBirth = json.optString("dateOfBirth"),
        suburb = json.optString("suburb"),
        city = json.optString("city"),
        country = json.optString("country"),
        measurementUnit = json.optString("measurementUnit", "metric"),
    )
}

suspend fun ApiClient.accountSaveProfile(fields: Map<String, String>): FormResult =
    postForm("/api/profile", fields)

suspend fun ApiClient.accountSendFeedback(message: String): FormResult =
    postForm("/api/feedback", mapOf("message" to message))

/**
 * Integer counts default to 0 when absent, so completionPercent is 0 for a response without
 * profile fields.
 */
suspend fun ApiClient.accountDashboard(): AccountDashboard {
    val json = getJson("/api/mobile/dashboard")
    return AccountDashboard(
        email = json.optString("email"),
        roleLabel = json.optString("roleLabel"),
        hasPremium = json.optBoolean("hasPremium"),
        canHostParty = json.optBoolean("canHostParty"),
        hostPassCredits = json.optInt("hostPassCredits"),
        hostedPartyCode = if (json.isNull("hostedPartyCode")) null else json.optString("hostedPartyCode"),
        joinedPartyCode = if (json.isNull("joinedPartyCode")) null else json.optString("joinedPartyCode"),
        completedFields = json.optInt("profileCompletedFields"),
        totalFields = json.optInt("profileTotalFields"),
        completionPercent = json.optInt("profileCompletionPercent"),
    )
}

suspend fun ApiClient.accountBilling(): AccountBilling {
    val json = getJson("/api/mobile/billing")
    return AccountBilling(
        hasPremium = json.optBoolean("hasPremium"),
        hasPermanentPremium = json.optBoolean("hasPermanentPremium"),
        hasPremiumSubscription = json.optBoolean("hasPremiumSubscription"),
        hostPassCredits = json.optInt("hostPassCredits"),
        hasStripeCustomer = json.optBoolean("hasStripeCustomer"),
        subscriptionStatus = json.optString("subscriptionStatus"),
        subscriptionPeriodEnd = json.optString("subscriptionPeriodEnd"),
    )
}

suspend fun ApiClient.accountShoppingList(): ShoppingData {
    val json = getJson("/api/mobile/shopping-list")
    // byIngredient and byRecipe are read with getJSONArray, so a response without either one
    // throws and AccountLoader shows the error.
    val byIngredient = json.getJSONArray("byIngredient").accountObjects().map { ing ->
        ShoppingIngredient(
            ingredient = ing.getString("ingredient"),
            personalNote = ing.optString("personalNote"),
            globalNote = ing.optString("globalNote"),
            recipes = ing.optJSONArray("recipes")?.accountObjects().orEmpty().map { recipe ->
                ShoppingRecipeRef(
                    id = recipe.getInt("id"),
                    name = recipe.optString("name"),
                    quantity = recipe.optString("quantity"),
                )
            },
        )
    }
    val byRecipe = json.getJSONArray("byRecipe").accountObjects().map { recipe ->
        ShoppingRecipe(
            id = recipe.getInt("id"),
            name = recipe.optString("name"),
            missing = recipe.optJSONArray("missingIngredients")
                ?.accountObjects().orEmpty().map { missing ->
                    ShoppingMissing(
                        ingredient = missing.getString("ingredient"),
                        quantity = missing.optString("quantity"),
                    )
                },
        )
    }
    return ShoppingData(
        units = json.optString("units", "metric"),
        favouriteCount = json.optInt("favouriteCount"),
        byIngredient = byIngredient,
        byRecipe = byRecipe,
    )
}

suspend fun ApiClient.accountMarkPurchased(ingredient: String) {
    // The response of sendJson is ignored; the call either completes or throws.
    sendJson("POST", "/api/mobile/shopping-list", JSONObject().put("ingredient", ingredient))
}

suspend fun ApiClient.accountCustomRecipes(): List<CustomRecipe> {
    val json = getJson("/api/mobile/recipes/custom")
    return json.getJSONArray("recipes").accountObjects().map { recipe ->
        CustomRecipe(
            id = recipe.getInt("id"),
            name = recipe.optString("name"),
            category = recipe.optString("category"),
            imageUrl = recipe.optString("imageUrl"),
            method = recipe.optString("method"),
            ingredientsText = recipe.optString("ingredientsText"),
        )
    }
}

suspend fun ApiClient.accountSaveCustomRecipe(
    recipeId: Int?,
    name: String,
    category: String,
    imageUrl: String,
    method: String,
    ingredientsText: String,
): FormResult {
    val fields = buildMap {
        put("name", name)
        put("category", category)
        put("imageUrl", imageUrl)
        put("method", method)
        put("ingredientsText", ingredientsText)
    }
    // A null recipeId creates a new recipe; any id updates that recipe. For example, id 42 posts
    // the same five fields plus recipeId "42" to the update path.
    return if (recipeId == null) {
        postForm("/api/recipes/custom/create", fields)
    } else {
        postForm("/api/recipes/custom/update", fields + ("recipeId" to recipeId.toString()))
    }
}

suspend fun ApiClient.accountDeleteCustomRecipe(recipeId: Int): FormResult =
    postForm(
        "/api/recipes/custom/delete",
        mapOf("recipeId" to recipeId.toString(), "confirmDelete" to "DELETE"),
    )

suspend fun ApiClient.accountRecipes(
    category: String?,
    cabinetMode: String,
): AccountRecipeList {
    // Builds the query from the optional filters. For example, category "Gin & Tonic" with
    // cabinetMode "ready" gives "category=Gin+%26+Tonic&makeable=1". A blank category adds
    // nothing, and modes other than "ready" and "lazy" add no parameter.
    val query = buildList {
        if (!category.isNullOrBlank()) add("category=" + URLEncoder.encode(category, "UTF-8"))
        if (cabinetMode == "ready") add("makeable=1")
        if (cabinetMode == "lazy") add("cabinet=lazy")
    }.joinToString("&")
    // The question mark is added only when at least one parameter exists, so an unfiltered request
    // hits the bare path.
    val json = getJson("/api/mobile/recipes" + if (query.isEmpty()) "" else "?$query")
    return AccountRecipeList(
        categories = json.getJSONArray("categories").accountStrings(),
        recipes = json.getJSONArray("recipes").accountObjects().map { recipe ->
            AccountRecipeSummary(
                id = recipe.getInt("id"),
                name = recipe.getString("name"),
                category = recipe.optString("category"),
                isCustom = recipe.optBoolean("isCustom"),
                isFavourite = recipe.optBoolean("isFavourite"),
                hasPrivateNote = recipe.optBoolean("hasPrivateNote"),
            )
        },
    )
}

suspend fun ApiClient.accountRecipeFull(id: Int, units: String?): AccountRecipeFull {
    // units is appended as given without URL encoding; null leaves the unit choice to the server.
    val path = "/api/mobile/recipes/$id" + if (units == null) "" else "?units=$units"
    val json = getJson(path)
    return AccountRecipeFull(
        id = json.getInt("id"),
        name = json.getString("name"),
        category = json.optString("category"),
        imageUrl = json.optString("imageUrl"),
        method = json.optString("method"),
        isFavourite = json.optBoolean("isFavourite"),
        isCustom = json.optBoolean("isCustom"),
        measurementUnit = json.optString("measurementUnit", "metric"),
        ingredients = json.getJSONArray("ingredients").accountObjects().map { ing ->
            IngredientLine(
                ingredient = ing.getString("ingredient"),
                quantity = ing.optString("quantity"),
            )
        },
        privateNote = json.optString("privateNote"),
        globalNotes = json.accountStringMap("globalNotes"),
        personalNotes = json.accountStringMap("personalNotes"),
        cabinetMatches = json.accountListMap("cabinetMatches"),
    )
}

suspend fun ApiClient.accountSavePrivateNote(recipeId: Int, note: String) {
    sendJson(
        "POST",
        "/api/recipes/private-note",
        JSONObject().put("recipeId", recipeId).put("note", note),
    )
}

/**
 * Reads only globalNotes from the extras response; a response without that object gives an empty
 * map.
 */
suspend fun ApiClient.accountInventoryGlobalNotes(): Map<String, String> {
    return getJson("/api/mobile/inventory/extras").accountStringMap("globalNotes")
}

/**
 * Sends the full item list in one save request; each entry carries ingredient, count and
 * personalNote.
 */
suspend fun ApiClient.accountSaveInventory(items: List<InventoryItem>) {
    val array = JSONArray()
    items.forEach { item ->
        array.put(
            JSONObject()
                .put("ingredient", item.ingredient)
                .put("count", item.count)
                .put("personalNote", item.personalNote),
        )
    }
    // The same extras endpoint handles both save and clear, chosen by the action field.
    sendJson(
        "POST",
        "/api/mobile/inventory/extras",
        JSONObject().put("action", "save").put("items", array),
    )
}

suspend fun ApiClient.accountClearInventory() {
    // Clear sends only the action field, with no items.
    sendJson("POST", "/api/mobile/inventory/extras", JSONObject().put("action", "clear"))
}

suspend fun ApiClient.accountScanBottle(barcode: String, ingredient: String?): AccountScanResult {
    val json = sendJson(
        "POST",
        "/api/inventory/scan-bottle",
        JSONObject().put("barcode", barcode).apply {
            // ingredient is sent only when it is non-blank, so a plain scan posts just the
            // barcode.
            if (!ingredient.isNullOrBlank()) put("ingredient", ingredient)
        },
    )
    // Absent flags read as false and an absent ingredient as an empty string.
    return AccountScanResult(
        matched = json.optBoolean("matched"),
        ingredient = json.optString("ingredient"),
        learnedMapping = json.optBoolean("learnedMapping"),
        remapped = json.optBoolean("remapped"),
    )
}
