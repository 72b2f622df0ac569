/*
 * Builds the top bar for a recipe detail screen: a back button and, once a recipe is loaded, an
 * edit button for custom recipes and a favourite toggle. Button actions run in the given coroutine
 * scope and report results only by writing into the MutableState holders passed in, which the
 * caller owns and observes. Editing looks up the recipe by id among the account's custom recipes;
 * favouriting stores a copy carrying the flag the server returns.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content reads the current passed in at construction, not recipeState, so the icons change only
 * when a new instance is built with the updated recipe.
 */
internal class RecipeDetailContent(
    private val current: AccountRecipeFull?,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val editTarget: MutableState<CustomRecipe?>,
    private val editError: MutableState<String?>,
    private val recipeState: MutableState<AccountRecipeFull?>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    fun Content() {
    BrandTopBar(
        title = current?.name ?: "Recipe",
        navigation = {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
            }
        },
        actions = {
            current?.let { accountRecipe ->
                if (accountRecipe.isCustom) {
                    IconButton(
                        onClick = {
                            scope.launch {
                                try {
                                    val myRecipes = api.accountCustomRecipes()
                                    // find returns null when no custom recipe has this id, which
                                    // leads to the "not found" message on the next line; a match
                                    // clears any earlier edit error.
                                    editTarget.value = myRecipes.find { it.id == accountRecipe.id }
                                    editError.value = if (editTarget.value == null) "Custom recipe not found." else null
                                } catch (exc: Exception) {
                                    editError.value = exc.message ?: "Unable to load recipe for editing."
                                }
                            }
                        },
                    ) {
                        Icon(Icons.Outlined.Edit, contentDescription = "Edit recipe")
                    }
                }
                IconButton(onClick = {
                    scope.launch {
                        try {
                            val result = api.toggleFavourite(accountRecipe.id)
                            // The copy is made from accountRecipe as captured at composition, so
                            // only isFavourite changes, and it takes the server's returned value
                            // rather than negating the local flag.
                            recipeState.value = accountRecipe.copy(isFavourite = result)
                        } catch (exc: Exception) {
                            errorState.value = exc.message
                        }
                    }
                }) {
                    Icon(
                        imageVector = if (accountRecipe.isFavourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = "Toggle favourite",
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
        },
    )
    }
}
