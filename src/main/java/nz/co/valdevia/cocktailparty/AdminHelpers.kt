package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Shared pieces of the admin console's cards.

val AdminRed = Color(0xFFDC2626)
val AdminBlue = BrandRoyal
val AdminPink = Color(0xFFDB2777)

@Composable
fun AdminCard(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content,
        )
    }
}

@Composable
fun AdminInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    singleLine: Boolean = true,
    number: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun SmallButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text(text) }
}

@Composable
fun SmallOutlinedButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text(text) }
}

/**
 * The notice text of a form post: its success message, or a fallback. A failed post throws its
 * error, so runAction shows it as an error.
 */
fun FormResult.formMessage(): String {
    if (!ok) throw IllegalStateException(error ?: "Request failed ($status).")
    return success ?: error ?: "Done."
}

@JvmName("formMessageOf")
fun formMessage(result: FormResult): String = result.formMessage()

/** Objects of the array under key; a missing key gives an empty list. */
fun array(obj: JSONObject, key: String): List<JSONObject> = obj.optJSONArray(key)?.accountObjects() ?: emptyList()

/** Strings of the array under key; a missing key gives an empty list. */
fun stringArray(obj: JSONObject, key: String): List<String> = obj.optJSONArray(key)?.toStringList() ?: emptyList()

fun JSONArray.toStringList(): List<String> = accountStrings()

/**
 * Runs an admin action: loading is set while it runs; its returned text becomes the notice and
 * refreshKey is bumped so the page reloads. A thrown error becomes an error notice.
 */
fun CoroutineScope.runAction(
    loading: MutableState<Boolean>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
    refreshKey: MutableState<Int>,
    block: suspend () -> String,
) {
    launch {
        loading.value = true
        try {
            notice.value = block()
            noticeIsError.value = false
            refreshKey.value++
        } catch (e: Exception) {
            notice.value = e.message ?: "Request failed"
            noticeIsError.value = true
        } finally {
            loading.value = false
        }
    }
}

/** Opens the shared confirmation dialog; action runs only when it is confirmed. */
fun confirm(
    confirmationTitle: MutableState<String>,
    confirmationText: MutableState<String>,
    pendingConfirmation: MutableState<(() -> Unit)?>,
    title: String,
    message: String,
    action: () -> Unit,
) {
    confirmationTitle.value = title
    confirmationText.value = message
    pendingConfirmation.value = action
}

/** A recipe from admin data: name, category, author, ingredients and method. */
@Composable
fun RecipeDetailText(recipe: JSONObject) {
    Text("${recipe.optString("name")} - ${recipe.optString("category")}", fontWeight = FontWeight.SemiBold)
    if (recipe.optString("createdByEmail").isNotBlank()) {
        Text("By ${recipe.optString("createdByEmail")}", style = MaterialTheme.typography.bodySmall)
    }
    for (ingredient in array(recipe, "ingredients")) {
        Text("- ${ingredient.optString("ingredient")} - ${ingredient.optString("quantity")}", style = MaterialTheme.typography.bodySmall)
    }
    Text(recipe.optString("method"))
}

@Composable
internal fun ColumnScope.compareMasterRecipeContent(comparison: JSONObject) =
    with(ComparisonContent(comparison)) { Content() }

internal suspend fun saveGlobalNote(api: ApiClient, selectedIngredient: MutableState<String>, noteText: MutableState<String>): String =
    api.adminSaveGlobalNote(selectedIngredient.value, noteText.value).formMessage()

internal fun submitRecipeAction(api: ApiClient, fields: Map<String, String>, selectedRecipeId: MutableState<Int?>): suspend () -> String =
    { saveRecipe(api, fields, selectedRecipeId) }

internal fun deleteRecipeAction(api: ApiClient, selectedRecipeId: MutableState<Int?>): suspend () -> String =
    { deleteRecipe(api, selectedRecipeId) }

internal fun markReadAction(api: ApiClient, message: JSONObject): suspend () -> String = { markFeedbackRead(api, message) }

/**
 * Click of the recipes-backup restore button. Without a chosen file nothing is sent; otherwise
 * the first click opens the confirmation (pending) and the confirming click restores.
 */
fun adminRestoreButtonClick(
    loading: MutableState<Boolean>,
    notice: MutableState<String>,
    api: ApiClient,
    adminCard: ColumnScope,
    noticeIsError: MutableState<Boolean>,
    scope: CoroutineScope,
    refreshKey: MutableState<Int>,
    restoreBytes: MutableState<ByteArray?>,
    restoreFilename: MutableState<String>,
    busy: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    pending: MutableState<Boolean>,
) {
    if (restoreBytes.value == null) {
        notice.value = "Choose a JSON backup file first."
        return
    }
    if (!pending.value) {
        pending.value = true
        return
    }
    pending.value = false
    scope.runAction(loading, notice, noticeIsError, refreshKey) {
        restoreRecipesBackup(api, adminCard, restoreBytes, restoreFilename)
    }
}
