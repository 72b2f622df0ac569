/*
 * Renders the save button, which sends the current inventory list to the API in a coroutine and
 * reports the result through callbacks. The caller owns the busy, dirty and status state and
 * passes it back in as parameters.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun SaveButton(
    current: List<InventoryItem>,
    dirty: Boolean,
    busy: Boolean,
    api: ApiClient,
    onBusy: (Boolean) -> Unit,
    onDirty: (Boolean) -> Unit,
    onStatusErr: (Boolean) -> Unit,
    onStatus: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    Column(
        modifier = modifier.padding(end = 20.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(
            onClick = {
                scope.launch {
                    onBusy(true)
                    try {
                        // The dirty and error flags clear only after this call returns; if it
                        // throws, dirty stays set, so the edits still count as unsaved.
                        api.accountSaveInventory(current)
                        onDirty(false)
                        onStatusErr(false)
                        onStatus("Inventory saved.")
                    } catch (e: Exception) {
                        onStatusErr(true)
                        // An exception with no message falls back to a fixed text.
                        onStatus(e.message ?: "Unable to save.")
                    }
                    // This runs after either branch, so the button can enable again once the
                    // caller passes busy back as false.
                    onBusy(false)
                }
            },
            enabled = dirty && !busy,
            content = saveButtonContent("Save", "Save*", dirty),
        )
    }
}
