/*
 * Renders one ShoppingIngredient as a tappable card: its name, the recipes that use it with their
 * quantities, and any global or personal note.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One missing ingredient of the shopping list, with the favourites that need it; tapping it runs onClick. */
@Composable
fun ShoppingIngredientRow(item: ShoppingIngredient, onClick: () -> Unit) {
    // The whole card is the click target, so any tap on it runs onClick.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(16.dp)) {
            Text(item.ingredient, style = MaterialTheme.typography.titleMedium)
            // Each recipe shows as "name quantity", trimmed so an empty quantity leaves no
            // trailing space ("Margarita" rather than "Margarita "), and the entries are joined
            // with ", ".
            Text(item.recipes.joinToString(", ") { "${it.name} ${it.quantity}".trim() }, style = MaterialTheme.typography.bodyMedium)
            // Each note line appears only when its text is not blank, so whitespace-only notes are
            // hidden.
            if (item.globalNote.isNotBlank()) Text("Note: ${item.globalNote}", style = MaterialTheme.typography.bodySmall)
            if (item.personalNote.isNotBlank()) Text("My note: ${item.personalNote}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
