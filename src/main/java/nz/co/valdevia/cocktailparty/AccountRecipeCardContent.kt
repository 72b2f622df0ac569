package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One recipe row: name, category with the custom and private-note marks, and a favourite toggle
 * that writes the updated list into data (or the failure into error).
 */
@Composable
fun AccountRecipeCardContent(
    recipe: AccountRecipeSummary,
    scope: CoroutineScope,
    api: ApiClient,
    current: AccountRecipeList,
    data: MutableState<AccountRecipeList?>,
    error: MutableState<String?>,
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(recipe.name, style = MaterialTheme.typography.titleMedium)
            Text(
                recipe.category + (if (recipe.isCustom) " · Custom" else "") + (if (recipe.hasPrivateNote) " · Note" else ""),
                style = MaterialTheme.typography.bodySmall
            )
        }
        IconButton(onClick = {
            scope.launch {
                try {
                    val fav = api.toggleFavourite(recipe.id)
                    data.value = current.copy(recipes = current.recipes.map { if (it.id == recipe.id) it.copy(isFavourite = fav) else it })
                } catch (e: Exception) {
                    error.value = e.message
                }
            }
        }) {
            Icon(
                if (recipe.isFavourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = "Toggle favourite",
                tint = MaterialTheme.colorScheme.secondary
            )
        }
    }
}
