/*
 * Shows the user's custom recipes as clickable cards under an optional status message, and hosts
 * one create/edit dialog plus a delete confirmation. The caller owns the MutableState holders, so
 * setting creating, editing or deleting anywhere opens the matching dialog on the next
 * recomposition. Saving or deleting clears the holder that opened the dialog, sets a non-error
 * status and calls reload so the caller can refresh the list. Deletion runs as a coroutine in the
 * supplied scope.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CustomRecipesScreenContent(
    recipes: List<CustomRecipe>,
    api: ApiClient,
    onOpenRecipe: (Int) -> Unit,
    status: MutableState<String?>,
    isError: MutableState<Boolean>,
    editing: MutableState<CustomRecipe?>,
    deleting: MutableState<CustomRecipe?>,
    creating: MutableState<Boolean>,
    scope: CoroutineScope,
    reload: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        status.value?.let {
            AccountMessage(it, isError.value, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        }
        // The empty-list hint sits above the LazyColumn, which is still composed and simply shows
        // no items.
        if (recipes.isEmpty()) Text("You have no custom recipes yet. Tap + to create one.", Modifier.padding(16.dp))
        LazyColumn(
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying items by recipe id lets Compose keep each card's state matched to its recipe
            // when reload changes the list.
            items(recipes, key = { it.id }) { recipe ->
                Card(Modifier.fillMaxWidth().clickable(onClick = openRecipe(onOpenRecipe, recipe))) {
                    CustomRecipeCardContent(recipe, editing, deleting)
                }
            }
        }
    }
    // A single dialog serves both modes. When editing is null it opens with a null recipe, which
    // is the create case. When editing is set, that recipe is passed in.
    if (creating.value || editing.value != null) {
        val recipe = editing.value
        // The first lambda closes the dialog without a status. The second receives the save
        // message and also triggers reload.
        AccountCustomRecipeDialog(api, recipe, {
            creating.value = false
            editing.value = null
        }, {
            creating.value = false
            editing.value = null
            isError.value = false
            status.value = it
            reload()
        })
    }
    deleting.value?.let { recipe ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(onClick = {
                    // The dialog closes only on success. On failure deleting stays set, so the
                    // confirmation remains open with the error shown behind it.
                    scope.launch {
                        runCatching { api.accountDeleteCustomRecipe(recipe.id) }
                            .onSuccess {
                                isError.value = false
                                status.value = "Custom recipe deleted."
                                deleting.value = null
                                reload()
                            }
                            .onFailure {
                                isError.value = true
                                // If the exception has a null message, the fixed fallback text
                                // is shown instead.
                                status.value = it.message ?: "Could not delete custom recipe."
                            }
                    }
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
            title = { Text("Delete custom recipe?") },
            text = { Text("${recipe.category.ifBlank { "cocktail" }} — ${recipe.name}") },
        )
    }
}
