/*
 * Loads one account recipe by id, in the chosen measurement units, and shows a spinner, a
 * full-screen error or the recipe: image, category, unit chips, ingredients with cabinet matches
 * and notes, method and a private-note card. A LaunchedEffect keyed on id, units and reloadKey
 * fetches the recipe. Tapping a unit chip or saving the custom-recipe dialog changes one of those
 * keys, which reruns the fetch. Several values are kept as MutableState holders so the top bar
 * content, the note card and this function can share them.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeDetailScreen(api: ApiClient, id: Int, onBack: () -> Unit) {
    // The holder is kept next to its delegate so it can be passed to RecipeDetailContent, while
    // code here reads and writes it through the delegate; errorState, noteTextState,
    // customRecipeState and editErrorState follow the same pattern.
    val recipeState = remember { mutableStateOf<AccountRecipeFull?>(null) }
    var recipe by recipeState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Stays null until a unit chip is tapped, so the first fetch passes null units to
    // accountRecipeFull.
    var units by remember { mutableStateOf<String?>(null) }
    // Only the dialog's onSaved increments this; each increment forces a fresh fetch even when id
    // and units are unchanged.
    var reloadKey by remember { mutableIntStateOf(0) }
    val noteTextState = remember { mutableStateOf("") }
    var noteText by noteTextState
    var noteLoaded by remember { mutableStateOf(false) }
    val noteStatus = remember { mutableStateOf<String?>(null) }
    val noteIsError = remember { mutableStateOf(false) }
    val customRecipeState = remember { mutableStateOf<CustomRecipe?>(null) }
    var customRecipe by customRecipeState
    val editErrorState = remember { mutableStateOf<String?>(null) }
    var editError by editErrorState
    val scope = rememberCoroutineScope()

    // A change to any key cancels a fetch still running and starts a new one. On failure the
    // previous recipe stays in place, so the page keeps its content and shows the error inline.
    LaunchedEffect(id, units, reloadKey) {
        try {
            val r = api.accountRecipeFull(id, units)
            recipe = r
            error = null
            // Seed the note editor only once so later reloads keep unsaved edits
            if (!noteLoaded) {
                noteText = r.privateNote
                noteLoaded = true
            }
        } catch (e: Exception) {
            error = e.message
        }
    }

    // Copied to a local val because a delegated property cannot be smart-cast; the else branch
    // relies on r being non-null.
    val r = recipe
    Scaffold(
        topBar = {
            RecipeDetailContent(r, onBack, scope, api, customRecipeState, editErrorState, recipeState, errorState).Content()
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Order matters: the full-screen error appears only when no recipe has loaded yet, and
            // the spinner covers the first load.
            when {
                r == null && error != null -> Text(
                    error ?: "", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)
                )
                r == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                else -> Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    val image = api.resolveImageUrl(r.imageUrl)
                    if (image != null) {
                        AsyncImage(
                            model = image, contentDescription = r.name,
                            modifier = Modifier.fillMaxWidth().height(220.dp),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // For example, category "Sour" with isCustom true renders "Sour · Custom".
                    Text(r.category + if (r.isCustom) " · Custom" else "", style = MaterialTheme.typography.labelLarge)
                    if (error != null) AccountMessage(error!!, true)
                    if (editError != null) AccountMessage(editError!!, true)

                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Units", style = MaterialTheme.typography.labelLarge)
                        // Selection follows r.measurementUnit from the loaded recipe, not the
                        // local units value, so the highlight moves only after the refetch
                        // finishes.
                        FilterChip(
                            selected = r.measurementUnit == "metric",
                            onClick = { units = "metric" },
                            label = { Text("Metric") })
                        FilterChip(
                            selected = r.measurementUnit == "imperial",
                            onClick = { units = "imperial" },
                            label = { Text("Imperial") })
                    }

                    Text("Ingredients", style = MaterialTheme.typography.titleMedium)
                    // Cabinet matches and both note maps are looked up by ingredient name; a
                    // missing key falls back to empty through orEmpty, which hides that line.
                    r.ingredients.forEach { ing ->
                        val owned = r.cabinetMatches[ing.ingredient].orEmpty()
                        val note = r.globalNotes[ing.ingredient].orEmpty()
                        val mynote = r.personalNotes[ing.ingredient].orEmpty()
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(
                                    ing.ingredient,
                                    color = if (owned.isNotEmpty()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                Text(ing.quantity)
                            }
                            if (owned.isNotEmpty()) {
                                // With matches "London Dry" and "Old Tom" this reads "In your
                                // cabinet via: London Dry, Old Tom".
                                Text("In your cabinet via: ${owned.joinToString(", ")}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                            }
                            if (note.isNotBlank()) Text("Note: $note", style = MaterialTheme.typography.bodySmall)
                            if (mynote.isNotBlank()) Text("My note: $mynote", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                        }
                    }

                    Text("Method", style = MaterialTheme.typography.titleMedium)
                    Text(r.method)

                    Card(Modifier.fillMaxWidth()) {
                        // Receives the note text, status and error-flag holders, so note edits
                        // made in the card stay in this screen's state across reloads.
                        with(RecipeDetailNoteCardContent(scope, api, r, noteTextState, noteStatus, noteIsError)) { render() }
                    }
                }
            }
        }
    }

    // The dialog shows only while customRecipe is non-null. Dismissing clears it; saving also
    // bumps reloadKey to refetch. Because noteLoaded is already true, that refetch leaves an
    // unsaved note untouched.
    customRecipe?.let { dlgRecipe ->
        AccountCustomRecipeDialog(
            api = api,
            initial = dlgRecipe,
            onDismiss = { customRecipe = null },
            onSaved = { customRecipe = null; reloadKey++ }
        )
    }
}
