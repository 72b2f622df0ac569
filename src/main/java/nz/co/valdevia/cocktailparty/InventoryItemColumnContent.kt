/*
 * Draws one inventory row: the ingredient name as an expand toggle, minus and plus buttons around
 * the count, and an optional delete button. When expanded, the row also shows the shared note and
 * an editable personal note. Each edit handler replaces the whole list in itemsState and sets
 * dirtyState. The parent passes isExpanded, so the row only reflects expandedState after the
 * parent recomposes.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders one inventory row. The ingredient is its identity: expandedState holds the ingredient of
 * the single expanded row, and every edit updates the list entry with a matching ingredient.
 */
@Composable
internal fun ColumnScope.InventoryItemColumnContent(
    isExpanded: Boolean,
    globalNote: String,
    item: InventoryItem,
    expandedState: MutableState<String?>,
    itemsState: MutableState<List<InventoryItem>>,
    dirtyState: MutableState<Boolean>,
    onDelete: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name button all the width that the fixed-size controls leave.
            TextButton(
                onClick = { toggleExpandedClick(isExpanded, item, expandedState) },
                modifier = Modifier.weight(1f),
                content = { buttonContent(item) }
            )
            IconButton(
                onClick = { decrementClick(item, itemsState, dirtyState) },
                content = { Text("-") }
            )
            Text(
                text = item.count.toString(),
                style = MaterialTheme.typography.titleMedium
            )
            IconButton(
                onClick = { incrementClick(item, itemsState, dirtyState) },
                content = { Text("+") }
            )
            // Sets the count to zero; the row itself stays.
            onDelete?.let { IconButton(onClick = it) { Icon(Icons.Filled.Delete, "Set to zero") } }
        }
        if (isExpanded) {
            // A note of only whitespace counts as blank and is hidden.
            if (globalNote.isNotBlank()) {
                Text(
                    text = "Note: $globalNote",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The field reads item.personalNote from the passed item, so typed text shows only
            // once the parent recomposes with the updated list.
            OutlinedTextField(
                value = item.personalNote,
                onValueChange = {
                    personalNoteChanged(item, itemsState, dirtyState, it)
                },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                label = { Text("Personal note") }
            )
        }
    }
}

private fun personalNoteChanged(
    item: InventoryItem,
    itemsState: MutableState<List<InventoryItem>>,
    dirtyState: MutableState<Boolean>,
    value: String
) {
    // Any entry with the same ingredient is changed, so duplicate ingredients would all get the
    // note.
    itemsState.value = itemsState.value.map {
        if (it.ingredient == item.ingredient) it.copy(personalNote = value) else it
    }
    // Dirty is set on every keystroke, even if the text ends up unchanged.
    dirtyState.value = true
}

private fun incrementClick(
    item: InventoryItem,
    itemsState: MutableState<List<InventoryItem>>,
    dirtyState: MutableState<Boolean>
) {
    itemsState.value = itemsState.value.map {
        // No upper bound applies; count grows by one per click until Int overflow.
        if (it.ingredient == item.ingredient) it.copy(count = it.count + 1) else it
    }
    dirtyState.value = true
}

private fun decrementClick(
    item: InventoryItem,
    itemsState: MutableState<List<InventoryItem>>,
    dirtyState: MutableState<Boolean>
) {
    itemsState.value = itemsState.value.map {
        // The floor stops counts below zero: a count of 0 stays 0, yet dirty is still set below.
        if (it.ingredient == item.ingredient) it.copy(count = (it.count - 1).coerceAtLeast(0)) else it
    }
    dirtyState.value = true
}

@Composable
private fun buttonContent(item: InventoryItem) {
    Text(text = item.ingredient)
}

// Toggles this item as the expanded one
private fun toggleExpandedClick(
    isExpanded: Boolean,
    item: InventoryItem,
    expandedState: MutableState<String?>
) {
    // Clicking the expanded row clears the value to null. Clicking another row replaces the stored
    // ingredient, which collapses the previous row.
    expandedState.value = if (isExpanded) null else item.ingredient
}
