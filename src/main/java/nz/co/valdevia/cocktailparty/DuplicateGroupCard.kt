/*
 * Renders one group of possibly duplicate recipes: a heading for how they matched, then each
 * recipe's name, category, id and ingredient lines, with a delete button for each recipe. The
 * delete button passes confirm a title, a warning and a callback. That callback runs
 * deleteDuplicateRecipe through runAction, which also gets the shared loading, notice and refresh
 * state.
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

@Composable
fun ColumnScope.DuplicateGroupCard(
    group: JSONObject,
    scope: CoroutineScope,
    refreshKey: MutableState<Int>,
    api: ApiClient,
    loading: MutableState<Boolean>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
    confirmationTitle: MutableState<String>,
    confirmationText: MutableState<String>,
    pendingConfirmation: MutableState<(() -> Unit)?>
) {
    // Any matchType other than similar_name, including a missing one, is labelled as same
    // ingredients.
    Text(
        if (group.optString("matchType") == "similar_name") "Similar recipe names" else "Same ingredients",
        fontWeight = FontWeight.Bold
    )
    for (recipe in array(group, "recipes")) {
        // Missing fields show as empty text and a missing id as #0, because optString and optInt
        // fall back to defaults.
        Text("${recipe.optString("name")} - ${recipe.optString("category")} (#${recipe.optInt("id")})", fontWeight = FontWeight.SemiBold)
        for (ingredient in array(recipe, "ingredients")) {
            Text("- ${ingredient.optString("ingredient")} - ${ingredient.optString("quantity")}", style = MaterialTheme.typography.bodySmall)
        }
        SmallOutlinedButton("Delete ${recipe.optString("name")}", {
            confirm(confirmationTitle, confirmationText, pendingConfirmation, "Delete duplicate recipe", "Delete ${recipe.optString("name")}? This cannot be undone.") {
                // The whole recipe object is captured, so the deletion uses the id from this
                // group's JSON.
                scope.runAction(loading, notice, noticeIsError, refreshKey) { deleteDuplicateRecipe(api, recipe) }
            }
        })
    }
}
