/*
 * Shows an account's recipes as a Compose screen with a search box, filter chips and a tappable
 * list. The cabinet and category chips drive a server fetch through api.accountRecipes, which runs
 * again whenever either of them changes. The search text and the favourites and custom toggles
 * only filter the fetched list on the device, so they never send a request. The fetch writes its
 * result or error into remembered state, and the layout reads that state to show error text, a
 * spinner or the list. Tapping a card passes the recipe id to onOpenRecipe.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException

@Composable
fun AccountRecipesTab(
    api: ApiClient,
    onOpenRecipe: (Int) -> Unit,
) {
    // Null only before the first successful fetch, which is when the spinner shows. A later fetch
    // never clears it, so the previous list stays on screen until the new one arrives.
    var data by remember { mutableStateOf<AccountRecipeList?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var q by remember { mutableStateOf("") }
    var category by remember { mutableStateOf<String?>(null) }
    // When no cabinet mode is selected, the fetch sends an empty string because of orEmpty.
    var cabinetMode by remember { mutableStateOf<String?>(null) } // null | "ready" | "lazy"
    var favsOnly by remember { mutableStateOf(false) }
    var customOnly by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on category and cabinetMode, so changing either one cancels the running block and
    // starts a new fetch.
    LaunchedEffect(category, cabinetMode) {
        // Resetting the error first lets a new filter recover from a failed fetch; otherwise the
        // old message would keep hiding the list.
        error = null
        try {
            data = api.accountRecipes(category, cabinetMode.orEmpty())
        } catch (e: Exception) {
            // A fetch cancelled by a newer filter must not leave its cancellation as the error.
            if (e !is CancellationException) error = e.message
        }
    }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = q, onValueChange = { q = it },
            placeholder = { Text("Search recipes…") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant
            ),
            shape = RoundedCornerShape(28.dp)
        )
        // Cabinet filter
        Row(Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // These two chips are exclusive but can both be off. For example, tapping "Ready now"
            // while "lazy" is set switches to "ready", and tapping it again sets null.
            FilterChip(selected = cabinetMode == "ready",
                onClick = { cabinetMode = if (cabinetMode == "ready") null else "ready" },
                label = { Text("Ready now") })
            FilterChip(selected = cabinetMode == "lazy",
                onClick = { cabinetMode = if (cabinetMode == "lazy") null else "lazy" },
                label = { Text("The lazy way") })
            // These two toggles are not keys of the effect above, so changing them only refilters
            // data that is already loaded.
            FilterChip(selected = favsOnly, onClick = { favsOnly = !favsOnly }, label = { Text("★ Favourites") })
            FilterChip(selected = customOnly, onClick = { customOnly = !customOnly }, label = { Text("Custom") })
        }
        // Category chips
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The category list comes from the latest response, so the row stays empty until the
            // first fetch finishes.
            items(data?.categories ?: emptyList()) { c ->
                FilterChip(selected = category == c,
                    onClick = { category = if (category == c) null else c },
                    label = { Text(c) })
            }
        }

        // Copies the delegated state into local vals so the null checks below can smart-cast.
        val d = data
        val err = error
        // An error takes precedence over data, so a failed refetch hides the older list even
        // though it is still held.
        if (err != null) Text(err, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
        else if (d == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else {
            // Trimming means "  gin " searches for "gin". The search ignores case and matches
            // either the name or the category, so a recipe named "Gin Fizz" matches.
            val needle = q.trim()
            // All three conditions must hold. With favsOnly and customOnly both on, only recipes
            // that are both favourite and custom remain.
            val shown = d.recipes.filter {
                (needle.isEmpty() || it.name.contains(needle, true) || it.category.contains(needle, true)) &&
                        (!favsOnly || it.isFavourite) && (!customOnly || it.isCustom)
            }
            // The message is drawn above the LazyColumn, which still renders and then holds only
            // the spacer.
            if (shown.isEmpty()) Text("No recipes found.", modifier = Modifier.padding(16.dp))
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lazy list keys must be unique, so each recipe id may appear only once in shown.
                items(shown, key = { it.id }) { r ->
                    Card(onClick = { onOpenRecipe(r.id) }, modifier = Modifier.fillMaxWidth()) {
                        Text(r.name, modifier = Modifier.padding(10.dp))
                    }
                }
                item { Spacer(Modifier.height(96.dp)) }
            }
        }
    }
}
