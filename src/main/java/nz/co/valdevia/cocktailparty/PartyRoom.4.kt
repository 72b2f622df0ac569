package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Participant picker: an outlined button that opens a dropdown listing the party people.

@Composable
private fun PartyPicker(
    label: String,
    options: List<PartyPerson>,
    selectedId: Int?,
    enabled: Boolean,
    onSelect: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // A null selectedId or one that matches no option leaves selectedPerson null, so the button
    // shows the placeholder; with duplicate ids, the first match wins.
    val selectedPerson = options.firstOrNull { it.id == selectedId }

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium
        )
        // The Box anchors the DropdownMenu to the button, so the menu opens from the button's
        // top-left corner.
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            ) {
                // maxLines keeps a long name from growing the button's height.
                Text(selectedPerson?.name ?: "Select participant", maxLines = 1)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // With an empty options list, the menu opens with no items. Picking the current
                // participant still calls onSelect.
                options.forEach { person ->
                    DropdownMenuItem(
                        text = { Text(person.name) },
                        onClick = {
                            expanded = false
                            onSelect(person.id)
                        }
                    )
                }
            }
        }
    }
}
