/*
 * Renders one row of a lazy list of account recipes as a clickable white card, packaged as a
 * composable function object that takes the item scope and an index. The card body is handed to
 * AccountRecipeCardContent along with the coroutine scope, API client, current list and the shared
 * data and error state holders, passed through unchanged.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

class AccountRecipesItemContent(
    private val items: List<AccountRecipeSummary>,
    private val onOpenRecipe: (AccountRecipeSummary) -> Unit,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val current: AccountRecipeList,
    private val data: MutableState<AccountRecipeList?>,
    private val error: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws instead of rendering a
        // card.
        val recipe = items[index]
        // Keep the same click handler across recompositions unless the callback or recipe changes
        val onClick = remember(onOpenRecipe, recipe) { { onOpenRecipe(recipe) } }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
            content = { AccountRecipeCardContent(recipe, scope, api, current, data, error) }
        )
    }
}
