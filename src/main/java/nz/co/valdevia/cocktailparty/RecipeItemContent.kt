/*
 * Renders one pending custom recipe inside an admin card from its JSON item, showing its name,
 * category, creator and any master duplicate or similarity flags. Every button only writes to
 * shared MutableState objects: the selected recipe id, the compare master id, or the confirmation
 * fields. Details and the compared master recipe are read from the shared data JSON under
 * "selectedRecipe" and "compareMasterRecipe". Promotion asks for confirmation first, then calls
 * the API inside scope with the loading, notice and refresh states.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Admin card content for one pending custom recipe, with review, compare and promote actions.
internal class RecipeItemContent(private val item: JSONObject,
                                private val selectedRecipeId: MutableState<Int?>,
                                private val selectedCompareMasterId: MutableState<Int?>,
                                private val scope: CoroutineScope,
                                private val refreshKey: MutableState<Int>,
                                private val api: ApiClient,
                                private val data: MutableState<JSONObject>,
                                private val loading: MutableState<Boolean>,
                                private val notice: MutableState<String>,
                                private val noticeIsError: MutableState<Boolean>,
                                private val confirmationTitle: MutableState<String>,
                                private val confirmationText: MutableState<String>,
                                private val pendingConfirmation: MutableState<(() -> Unit)?>) {
    /**
     * The column scope arrives as a plain parameter, and the with block below makes it the
     * receiver for the layout calls.
     */
    @Composable
    operator fun invoke(adminCard: ColumnScope) {
        with(adminCard) {
            Text(item.optString("name"), fontWeight = FontWeight.Bold)
            Text("${item.optString("category")} - By ${item.optString("createdByEmail")}", style = MaterialTheme.typography.bodySmall)
            val itemId = item.optInt("id")
            // Choosing a recipe also clears the compare id, so a comparison opened for another
            // recipe is not carried over.
            SmallOutlinedButton("Review details", { selectedRecipeId.value = itemId; selectedCompareMasterId.value = null })
            // optInt gives 0 for a missing key, so an item without "globalDuplicateId" counts as
            // having no exact master match.
            if (item.optInt("globalDuplicateId") > 0) Text("Already in master: ${item.optString("globalDuplicateName")}", color = AdminPink)
            // joinToString uses ", " by default, so matches named A and B read "Similar names: A,
            // B".
            if (item.optBoolean("hasSimilarNameInMaster")) Text("Similar names: ${array(item, "similarNameMatches").joinToString { it.optString("name") }}")
            if (item.optBoolean("hasIdenticalIngredientsInMaster")) Text("Ingredient matches: ${array(item, "identicalIngredientMatches").joinToString { it.optString("name") }}")
            // Details and compare/promote actions only show for the selected recipe
            if (selectedRecipeId.value == itemId) {
                // This shows whatever "selectedRecipe" the data holds, without checking that it
                // belongs to itemId.
                data.value.optJSONObject("selectedRecipe")?.let { RecipeDetailText(it) }
                if (item.optInt("globalDuplicateId") > 0) SmallOutlinedButton("Compare exact master match: ${item.optString("globalDuplicateName")}", { selectedCompareMasterId.value = item.optInt("globalDuplicateId") })
                // Each match gets its own button, so a master recipe in both match lists gets two
                // compare buttons.
                array(item, "similarNameMatches").forEach { match -> SmallOutlinedButton("Compare name: ${match.optString("name")}", { selectedCompareMasterId.value = match.optInt("id") }) }
                array(item, "identicalIngredientMatches").forEach { match -> SmallOutlinedButton("Compare ingredients: ${match.optString("name")}", { selectedCompareMasterId.value = match.optInt("id") }) }
                data.value.optJSONObject("compareMasterRecipe")?.let { AdminCard { compareMasterRecipeContent(it) } }
                // Promote appears only when the duplicate id is exactly 0. The API call sits
                // inside the lambda handed to confirm, so a click alone does not promote.
                if (item.optInt("globalDuplicateId") == 0) SmallButton("Promote to master recipes", { confirm(confirmationTitle, confirmationText, pendingConfirmation, "Promote recipe", "Add '${item.optString("name")}' to the master database?") { scope.runAction(loading, notice, noticeIsError, refreshKey) { formMessage(api.adminPromoteCustomRecipe(itemId)) } } })
            }
        }
    }
}
