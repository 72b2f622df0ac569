/*
 * Shows the shopping list for the user's favourite recipes, with a toggle between an ingredient
 * view and a recipe view. ShoppingListScreen puts an AccountLoader inside AccountScaffold, and the
 * loader passes the loaded ShoppingData and a reload callback to ShoppingContent. Tapping an
 * ingredient row calls the API in a coroutine to mark it purchased and then shows a success or
 * error message. Only after a success does it call the reload callback, so the list is fetched
 * again.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ShoppingListScreen(api: ApiClient, onBack: () -> Unit) {
    AccountScaffold("Shopping list", onBack) {
        // The suspend loader is remembered with api as its key, so recompositions reuse the same
        // lambda and a new api produces a new one.
        AccountLoader(remember(api) { suspend { loadShoppingList(api) } }) { data, reload ->
            ShoppingContent(api, data, reload)
        }
    }
}

@Composable
fun ShoppingContent(client: ApiClient, data: ShoppingData, onShoppingChanged: () -> Unit) {
    // False means the ingredient view, and both chips read this single flag, so exactly one chip
    // is selected at a time.
    var byRecipe by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = !byRecipe,
                onClick = { byRecipe = false },
                label = { Text("By ingredient") },
            )
            FilterChip(
                selected = byRecipe,
                onClick = { byRecipe = true },
                label = { Text("By recipe") },
            )
        }
        // Any value other than exactly "imperial" is shown as metric; for example "Imperial" is
        // displayed as metric.
        val units = if (data.units == "imperial") "imperial" else "metric"
        Text(
            "${data.favouriteCount} favourite recipes · $units units",
            Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // A null message hides the line, and the error flag is passed alongside it so
        // AccountMessage can tell a failure from a success.
        message?.let {
            AccountMessage(it, error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }

        // The no-favourites hint takes precedence over the nothing-missing hint, and the
        // LazyColumn below is still composed in both cases.
        if (data.favouriteCount == 0) {
            Text("Favourite some recipes to build your shopping list.", Modifier.padding(16.dp))
        } else if (data.byIngredient.isEmpty()) {
            Text("You already have everything for your favourites.", Modifier.padding(16.dp))
        }

        LazyColumn(
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!byRecipe) {
                // Ingredient names serve as list keys, so they must be unique within byIngredient.
                items(data.byIngredient, key = { it.ingredient }) { item ->
                    ShoppingIngredientRow(item) {
                        // The old message is cleared before the request so no stale result shows
                        // while the call is running.
                        message = null
                        scope.launch {
                            try {
                                // If this call throws, onShoppingChanged is skipped and the row
                                // stays on the list.
                                client.accountMarkPurchased(item.ingredient)
                                error = false
                                message = "${item.ingredient} removed from the list."
                                // Let the loader fetch the updated list
                                onShoppingChanged()
                            } catch (e: ApiException) {
                                // An ApiException's own text is shown when it has one, and any
                                // other exception gets the generic text.
                                message = e.message ?: "Could not update the list."
                                error = true
                            } catch (e: Exception) {
                                message = "Could not update the list."
                                error = true
                            }
                        }
                    }
                }
            } else {
                // The recipe view is read-only, and each card's count is the size of that recipe's
                // missing list.
                items(data.byRecipe, key = { it.id }) { recipe ->
                    Card {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                "${recipe.name} (${recipe.missing.size} missing)",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(recipe.missing.joinToString(", ") { it.ingredient }, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}
