package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Renders one inventory row. The rows share these state holders, and expandedState holds a
 * single ingredient, so only one card is expanded at a time.
 */
class InventoryItemContent(
    private val items: List<InventoryItem>,
    private val expandedState: MutableState<String?>,
    private val globalNotesState: MutableState<Map<String, String>>,
    private val itemsState: MutableState<List<InventoryItem>>,
    private val dirtyState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or this throws.
        val item = items[index]
        val expanded = expandedState.value == item.ingredient
        // An ingredient with no saved note shows an empty string.
        val notes = globalNotesState.value[item.ingredient] ?: ""
        Card(modifier = Modifier.fillMaxWidth()) {
            InventoryItemColumnContent(
                item = item, isExpanded = expanded, globalNote = notes,
                expandedState = expandedState, itemsState = itemsState,
                dirtyState = dirtyState
            )
        }
    }
}
