/*
 * Draws one inventory entry as a card with a tappable label and minus and plus controls, with an
 * editable note panel beneath it while expanded. Every edit goes through DecrementAction,
 * IncrementAction or NoteChangeHandler, which share the caller's items list and dirty flag; the
 * row keeps no state of its own. Which row is open is held in the shared expanded value as one
 * ingredient name or null.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ItemRow(item: InventoryItem, items: MutableState<List<InventoryItem>>, dirty: MutableState<Boolean>, isExpanded: Boolean, expanded: MutableState<String?>) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Card(modifier = Modifier.fillMaxWidth(), content = {
            Row(modifier = Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Tapping the open row sets expanded to null to close it; tapping any other row
                // stores its ingredient name, replacing whatever name was there.
                TextButton(onClick = { expanded.value = if (isExpanded) null else item.ingredient }, modifier = Modifier.weight(1f), content = itemLabel(item))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Minus and plus are clickable Text rather than buttons, and each
                    // recomposition builds fresh action objects over the current item.
                    Text("−", modifier = Modifier.padding(horizontal = 14.dp).clickable(onClick = DecrementAction(item, items, dirty)), color = MaterialTheme.colorScheme.onSurface)
                    Text("${item.count}", modifier = Modifier.padding(horizontal = 14.dp))
                    Text("+", modifier = Modifier.padding(horizontal = 14.dp).clickable(onClick = IncrementAction(item, items, dirty)), color = MaterialTheme.colorScheme.onSurface)
                }
            }
        })
        if (isExpanded) {
            Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.surfaceContainer, shape = RoundedCornerShape(8.dp)) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field shows item.personalNote, and each keystroke goes through
                    // NoteChangeHandler into items. The new text appears only once the list is
                    // updated and this row recomposes with the new item.
                    OutlinedTextField(
                        value = item.personalNote,
                        onValueChange = NoteChangeHandler(item, items, dirty),
                        label = { Text("Personal note") },
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
