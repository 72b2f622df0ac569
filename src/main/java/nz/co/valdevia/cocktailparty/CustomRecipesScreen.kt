/*
 * Shows the user's own recipes, with actions to create, edit, delete and open one. The screen owns
 * all the shared state: the status message and its error flag, the recipe being edited or deleted,
 * and the creating flag. It passes these states to CustomRecipesScreenContent, together with the
 * loaded list and the loader's refresh callback. Each card only writes a recipe into editing or
 * deleting; whatever reads those states decides what opens.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** More > My custom recipes: the user's own recipes, with create (+), edit, delete and open. */
@Composable
fun CustomRecipesScreen(api: ApiClient, onOpenRecipe: (Int) -> Unit, onBack: () -> Unit) {
    // status and isError are set and read as a pair: the message text and whether it is an error.
    val status = remember { mutableStateOf<String?>(null) }
    val isError = remember { mutableStateOf(false) }
    // A non-null editing or deleting value names the recipe the matching action applies to; null
    // means that action is idle.
    val editing = remember { mutableStateOf<CustomRecipe?>(null) }
    val deleting = remember { mutableStateOf<CustomRecipe?>(null) }
    val creating = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AccountScaffold("My custom recipes", onBack, actions = {
        IconButton(onClick = { creating.value = true }) { Icon(Icons.Filled.Add, contentDescription = "New custom recipe") }
    }) {
        // The fetch runs inside AccountLoader, and the content lambda receives the result and a
        // refresh callback to call after changes.
        AccountLoader({ api.accountCustomRecipes() }) { recipes, refresh ->
            CustomRecipesScreenContent(recipes, api, onOpenRecipe, status, isError, editing, deleting, creating, scope, refresh)
        }
    }
}

// Click handler for one card: opens the recipe's detail.
internal fun openRecipe(onOpenRecipe: (Int) -> Unit, recipe: CustomRecipe): () -> Unit = { onOpenRecipe(recipe.id) }

/** One custom recipe card: name and category, with Edit and Delete, which open the screen's dialogs. */
@Composable
internal fun CustomRecipeCardContent(
    recipe: CustomRecipe,
    editing: MutableState<CustomRecipe?>,
    deleting: MutableState<CustomRecipe?>,
) {
    // weight(1f) on the column takes the width left over after the two buttons, so they stay at
    // the end of the row.
    Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(recipe.name, style = MaterialTheme.typography.titleMedium)
            // Blank categories, including whitespace-only ones, are left out, so the card shrinks
            // to the name alone.
            if (recipe.category.isNotBlank()) Text(recipe.category, style = MaterialTheme.typography.bodySmall)
        }
        // Both buttons store the whole recipe, not just its id, so whatever reads the state has
        // its name and category too.
        TextButton(onClick = { editing.value = recipe }) { Text("Edit") }
        TextButton(onClick = { deleting.value = recipe }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
    }
}
