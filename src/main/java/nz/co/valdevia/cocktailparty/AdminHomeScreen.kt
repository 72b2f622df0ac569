package nz.co.valdevia.cocktailparty

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The admin tools; each key is also the admin data resource its page loads. */
private val adminTools = listOf(
    AdminTool("users", "Users", "Roles, access, host passes and verification"),
    AdminTool("recipes", "Recipes", "Create, edit and delete master recipes"),
    AdminTool("import", "Import from the web", "Preview and import cocktails by name"),
    AdminTool("custom-recipes", "Custom recipes", "Review, compare and promote users' recipes"),
    AdminTool("duplicates", "Duplicate recipes", "Delete duplicate master recipes"),
    AdminTool("ingredient-variants", "Ingredient variants", "Merge spellings of the same ingredient"),
    AdminTool("ingredients", "Ingredients", "Global notes and parent categories"),
    AdminTool("barcodes", "Barcode mappings", "Map barcodes to ingredients"),
    AdminTool("feedback", "Feedback", "Messages from users"),
    AdminTool("metric", "Metric conversion", "Convert recipe quantities to metric"),
    AdminTool("backups", "Backups", "Download and restore backups"),
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminHomeScreen(api: ApiClient, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val page = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val noticeIsError = remember { mutableStateOf(false) }
    val refreshKey = remember { mutableStateOf(0) }
    val confirmationTitle = remember { mutableStateOf("") }
    val confirmationText = remember { mutableStateOf("") }
    val pendingConfirmation = remember { mutableStateOf<(() -> Unit)?>(null) }
    val data = remember { mutableStateOf(JSONObject()) }
    val selectedRecipeId = remember { mutableStateOf<Int?>(null) }
    val selectedCompareMasterId = remember { mutableStateOf<Int?>(null) }
    val selectedIngredient = remember { mutableStateOf("") }
    val noteText = remember { mutableStateOf("") }
    val selectedParents = remember { mutableStateOf(setOf<String>()) }
    val barcodeText = remember { mutableStateOf("") }
    val mappedIngredient = remember { mutableStateOf("") }
    val importText = remember { mutableStateOf("") }
    val importCount = remember { mutableStateOf("") }
    val importPreview = remember { mutableStateOf<JSONObject?>(null) }
    val name = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val imageUrl = remember { mutableStateOf("") }
    val method = remember { mutableStateOf("") }
    val ingredientsText = remember { mutableStateOf("") }
    val hidden = remember { mutableStateOf(false) }
    val restoreBytes = remember { mutableStateOf<ByteArray?>(null) }
    val restoreFilename = remember { mutableStateOf("") }
    val recipesRestoreBytes = remember { mutableStateOf<ByteArray?>(null) }
    val recipesRestoreFilename = remember { mutableStateOf("") }
    val recipesPickerOpen = remember { mutableStateOf(false) }
    val recipesRestorePending = remember { mutableStateOf(false) }
    // One picker serves both backup cards; recipesPickerOpen says which card asked.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val forRecipes = recipesPickerOpen.value
        recipesPickerOpen.value = false
        if (uri != null) scope.launch {
            if (forRecipes) readBackupFile(context, uri, recipesRestoreBytes, recipesRestoreFilename, notice, noticeIsError)
            else readBackupFile(context, uri, restoreBytes, restoreFilename, notice, noticeIsError)
        }
    }

    val params = buildMap {
        if (query.value.isNotBlank()) put("q", query.value)
        selectedRecipeId.value?.let { put("recipeId", it.toString()) }
        selectedCompareMasterId.value?.let { put("compareId", it.toString()) }
        if (selectedIngredient.value.isNotBlank()) put("ingredient", selectedIngredient.value)
    }
    // Reloads whenever the page, the search or a selection changes, and after every action.
    LaunchedEffect(page.value, params, refreshKey.value) {
        val resource = page.value
        if (resource == null) {
            loadAdminOverview(api, data)(this)
        } else {
            try {
                data.value = api.adminData(resource, params)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notice.value = e.message ?: "Unable to load admin data."
                noticeIsError.value = true
            }
        }
    }
    // The recipe form follows the selected recipe (blank when none is selected).
    val selectedRecipe = data.value.optJSONObject("selectedRecipe")
    LaunchedEffect(selectedRecipe?.optInt("id")) {
        name.value = selectedRecipe?.optString("name").orEmpty()
        category.value = selectedRecipe?.optString("category").orEmpty()
        imageUrl.value = selectedRecipe?.optString("imageUrl").orEmpty()
        method.value = selectedRecipe?.optString("method").orEmpty()
        ingredientsText.value = selectedRecipe?.optString("ingredientsText").orEmpty()
        hidden.value = selectedRecipe?.optBoolean("hidden") ?: false
    }
    // The note and parents of the picked ingredient, as last loaded.
    LaunchedEffect(data.value) {
        if (selectedIngredient.value.isNotBlank()) {
            noteText.value = data.value.optString("selectedIngredientNote")
            selectedParents.value = stringArray(data.value, "selectedIngredientParents").toSet()
        }
    }

    BackHandler { onBackClick(onBack, page, query) }
    Scaffold(topBar = {
        BrandTopBar(
            title = adminTools.firstOrNull { it.key == page.value }?.title ?: "Admin",
            navigation = { AdminBackNavigationIcon(page, onBack, query) },
        )
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            AdminNoticeText(notice, noticeIsError)
            val d = data.value
            when (page.value) {
                null -> {
                    AdminCard {
                        Text("Overview", fontWeight = FontWeight.Bold)
                        Text("Users: ${d.optInt("userCount")}  Recipes: ${d.optInt("recipeCount")}  Ingredients: ${d.optInt("ingredientCount")}")
                        Text("Custom recipes to review: ${d.optInt("pendingCustomRecipeCount")}  Unread feedback: ${d.optInt("unreadFeedbackCount")}  Barcode mappings: ${d.optInt("barcodeMappingCount")}")
                    }
                    adminTools.forEach { tool ->
                        ListItem(
                            headlineContent = { Text(tool.title) },
                            supportingContent = { Text(tool.description) },
                            modifier = Modifier.fillMaxWidth().clickable {
                                data.value = JSONObject()
                                notice.value = ""
                                selectedRecipeId.value = null
                                selectedCompareMasterId.value = null
                                selectedIngredient.value = ""
                                page.value = tool.key
                            },
                        )
                        HorizontalDivider()
                    }
                }
                "users" -> {
                    AdminInput(query.value, { query.value = it }, "Search users by email")
                    for (user in array(d, "users")) key(user.optInt("id")) {
                        AdminCard { AdminUserCard(user, api, scope, loading, notice, noticeIsError, refreshKey, confirmationTitle, confirmationText, pendingConfirmation) }
                    }
                }
                "recipes" -> {
                    AdminInput(query.value, { query.value = it }, "Search recipes by name")
                    AdminCard {
                        // A picked recipe's form shows once its fields have loaded, so an edit is not overwritten by the load.
                        if (selectedRecipeId.value == null || selectedRecipe?.optInt("id") == selectedRecipeId.value) {
                            AdminRecipeFormContent(name, category, imageUrl, method, ingredientsText, hidden, scope, refreshKey, selectedRecipeId, api, loading, notice, noticeIsError, confirmationTitle, confirmationText, pendingConfirmation)(this)
                        }
                        if (selectedRecipeId.value != null) SmallOutlinedButton("New recipe") { selectedRecipeId.value = null }
                    }
                    for (recipe in array(d, "recipes")) {
                        Text(
                            "${recipe.optString("name")} - ${recipe.optString("category")}" + if (recipe.optBoolean("hidden")) " (hidden)" else "",
                            modifier = Modifier.fillMaxWidth().clickable { selectedRecipeId.value = recipe.optInt("id") }.padding(vertical = 6.dp),
                        )
                    }
                }
                "import" -> AdminCard {
                    with(AdminImportContent(importText, scope, refreshKey, api, importCount, notice, importPreview, loading, noticeIsError, confirmationTitle, confirmationText, pendingConfirmation)) { Content() }
                }
                "custom-recipes" -> {
                    val items = array(d, "pendingCustomRecipes")
                    if (items.isEmpty()) Text("No custom recipes are waiting for review.")
                    for (item in items) AdminCard {
                        RecipeItemContent(item, selectedRecipeId, selectedCompareMasterId, scope, refreshKey, api, data, loading, notice, noticeIsError, confirmationTitle, confirmationText, pendingConfirmation)(this)
                    }
                }
                "duplicates" -> {
                    val groups = array(d, "duplicateGroups")
                    if (groups.isEmpty()) Text("No duplicate recipes found.")
                    for (group in groups) AdminCard {
                        DuplicateGroupCard(group, scope, refreshKey, api, loading, notice, noticeIsError, confirmationTitle, confirmationText, pendingConfirmation)
                    }
                }
                "ingredient-variants" -> {
                    val groups = array(d, "ingredientVariantGroups")
                    if (groups.isEmpty()) Text("No ingredient variants found.")
                    for (group in groups) AdminCard {
                        GroupVariantsContent(group, scope, refreshKey, api, loading, notice, noticeIsError, confirmationTitle, confirmationText, pendingConfirmation)(this)
                    }
                }
                "ingredients" -> {
                    val ingredients = stringArray(d, "ingredients")
                    Text("Pick an ingredient", fontWeight = FontWeight.Bold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ingredients.forEach { ingredient ->
                            FilterChip(
                                selected = ingredient == selectedIngredient.value,
                                onClick = { selectedIngredient.value = ingredient },
                                label = { Text(ingredient) },
                            )
                        }
                    }
                    // Shown once the picked ingredient's note and parents have loaded, so an edit is not overwritten by the load.
                    if (selectedIngredient.value.isNotBlank() && d.optString("selectedIngredient") == selectedIngredient.value) {
                        AdminCard {
                            GlobalNoteSection(noteText, scope, refreshKey, api, selectedIngredient, loading, notice, noticeIsError, confirmationTitle, confirmationText, pendingConfirmation)
                        }
                        AdminCard {
                            Text("Parent categories: ${selectedIngredient.value}", fontWeight = FontWeight.Bold)
                            Text("A bottle of this ingredient also counts for the parents chosen here.", style = MaterialTheme.typography.bodySmall)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                ingredients.filter { it != selectedIngredient.value }.forEach { parent ->
                                    FilterChip(
                                        selected = parent in selectedParents.value,
                                        onClick = {
                                            selectedParents.value = if (parent in selectedParents.value) selectedParents.value - parent else selectedParents.value + parent
                                        },
                                        label = { Text(parent) },
                                    )
                                }
                            }
                            SmallButton("Save parent categories") {
                                scope.runAction(loading, notice, noticeIsError, refreshKey, SaveParentCategoriesAction(api, selectedIngredient, selectedParents))
                            }
                        }
                    }
                }
                "barcodes" -> {
                    AdminCard { BarcodeMappingContent(barcodeText, mappedIngredient, scope, refreshKey, api, loading, notice, noticeIsError, data)(this) }
                    for (mapping in array(d, "barcodeMappings")) AdminCard {
                        with(MappingCardContent(mapping, barcodeText, mappedIngredient, scope, refreshKey, api, loading, notice, noticeIsError, confirmationTitle, confirmationText, pendingConfirmation)) { Content() }
                    }
                }
                "feedback" -> {
                    val messages = array(d, "feedbackMessages")
                    if (messages.isEmpty()) Text("No feedback yet.")
                    for (message in messages) AdminCard {
                        MessageCardContent(message, scope, refreshKey, api, loading, notice, noticeIsError)
                    }
                }
                "metric" -> AdminCard {
                    with(MetricConversionContent(scope, refreshKey, api, loading, notice, noticeIsError, confirmationTitle, confirmationText, pendingConfirmation)) { Content() }
                }
                "backups" -> {
                    AdminBackupCard(scope, refreshKey, api, context, picker, restoreFilename, loading, notice, noticeIsError, restoreBytes, confirmationTitle, confirmationText, pendingConfirmation)
                    AdminCard {
                        Text("Recipes-only backup and restore", fontWeight = FontWeight.Bold)
                        Text("Uses the recipes backup: recipes and their ingredient lines only.")
                        SmallButton("Download recipes-only backup") {
                            scope.runAction(loading, notice, noticeIsError, refreshKey) { downloadRecipesBackup(api, context) }
                        }
                        SmallOutlinedButton("Choose recipes-only backup JSON") {
                            recipesPickerOpen.value = true
                            picker.launch("application/json")
                        }
                        recipesRestoreBytes.value?.let { Text("Selected ${recipesRestoreFilename.value} (${it.size} bytes)") }
                        val restoreRecipes = BackupRestoreAction(loading, notice, api, this, noticeIsError, scope, refreshKey, recipesRestoreBytes, recipesRestoreFilename, loading, recipesPickerOpen, recipesRestorePending)
                        SmallOutlinedButton("Restore recipes-only backup", restoreRecipes)
                        if (recipesRestorePending.value) {
                            Text("This replaces all current recipes with the backup. Continue?", color = AdminPink)
                            SmallButton("Confirm restore", restoreRecipes)
                            SmallOutlinedButton("Cancel") { recipesRestorePending.value = false }
                        }
                    }
                }
            }
        }
    }

    pendingConfirmation.value?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingConfirmation.value = null },
            title = { Text(confirmationTitle.value) },
            text = { Text(confirmationText.value) },
            confirmButton = {
                TextButton(onClick = {
                    pendingConfirmation.value = null
                    action()
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { pendingConfirmation.value = null }) { Text("Cancel") } },
        )
    }
}

/** One user: email, role, access and host passes, with the user actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.AdminUserCard(
    user: JSONObject,
    api: ApiClient,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
    refreshKey: MutableState<Int>,
    confirmationTitle: MutableState<String>,
    confirmationText: MutableState<String>,
    pendingConfirmation: MutableState<(() -> Unit)?>,
) {
    val id = user.optInt("id")
    val email = user.optString("email")
    val role = user.optString("role")
    val disabled = user.optBoolean("disabled")
    val credits = remember(user.optInt("hostPassCredits")) { mutableStateOf(user.optInt("hostPassCredits").toString()) }
    Text(email, fontWeight = FontWeight.Bold)
    Text(
        "Role: $role - ${if (disabled) "Disabled" else "Active"} - ${if (user.optBoolean("emailVerified")) "Verified" else "Not verified"} - Host passes: ${user.optInt("hostPassCredits")}",
        style = MaterialTheme.typography.bodySmall,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("admin", "premium", "user").forEach { option ->
            FilterChip(
                selected = role == option,
                onClick = { scope.runAction(loading, notice, noticeIsError, refreshKey) { formMessage(api.adminUserRole(id, option)) } },
                label = { Text(option) },
            )
        }
    }
    SmallOutlinedButton(if (disabled) "Enable" else "Disable") {
        scope.runAction(loading, notice, noticeIsError, refreshKey) { formMessage(api.adminUserDisabled(id, !disabled)) }
    }
    AdminInput(credits.value, { credits.value = it }, "Host pass credits", number = true)
    SmallButton("Set host passes") {
        scope.runAction(loading, notice, noticeIsError, refreshKey) { formMessage(api.adminHostPasses(id, credits.value)) }
    }
    SmallOutlinedButton("Require re-verification") {
        scope.runAction(loading, notice, noticeIsError, refreshKey) { adminReverifyMessage(api, id) }
    }
    SmallOutlinedButton("Delete user") {
        confirm(confirmationTitle, confirmationText, pendingConfirmation, "Delete user", "Delete $email? This cannot be undone.") {
            scope.runAction(loading, notice, noticeIsError, refreshKey) { adminDeleteUserMessage(api, id) }
        }
    }
}
