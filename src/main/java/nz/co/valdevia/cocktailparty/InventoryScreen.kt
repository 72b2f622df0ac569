/*
 * Shows the account's shared cabinet as a searchable, filterable list and keeps every edit in
 * local state until it is sent. The initial effect loads the inventory and the per-ingredient
 * global notes once. Zeroing a row or a scanned ±1 both go through the change helper, which
 * only marks the list unsaved. Save sends the whole list through accountSaveInventory, and Clear
 * shelf asks the server to clear and then zeroes the local counts. The scan dialog turns a barcode
 * into an ingredient name, first mapping an unknown code to a chosen bottle if needed, and reports
 * the name and delta back through onApply.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.launch

/** Account tab: view and edit the shared cabinet quantities, with search,
 *  stock filters and barcode scanning. */
@Composable
fun AccountInventoryTab(api: ApiClient) {
    // loaded stays false until the first load has finished, so the when block below shows a
    // spinner until the effect assigns a list.
    val itemsState = remember { mutableStateOf<List<InventoryItem>>(emptyList()) }
    var items by itemsState
    var loaded by remember { mutableStateOf(false) }
    // Keyed by ingredient name. A failed notes request becomes an empty map through runCatching,
    // so only an inventory failure reaches the error screen.
    var globalNotes by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Set only by the initial load. Once it is non-null, the message replaces the whole tab and
    // nothing here clears it or retries.
    var error by remember { mutableStateOf<String?>(null) }
    // Shared by Save and Clear shelf. Both reset it to null before their request and set it from
    // the result, with statusIsError choosing how AccountMessage shows it.
    var status by remember { mutableStateOf<String?>(null) }
    var statusIsError by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // Turns true on any local change and goes false only after a successful clear, or a successful
    // save of the list as it still stands. It drives the Save/Saved label.
    val dirtyState = remember { mutableStateOf(false) }
    var dirty by dirtyState
    var search by remember { mutableStateOf("") }
    // Any value outside 0..2 would match no rows through the else branch, but only the three chips
    // assign it.
    var stockFilter by remember { mutableStateOf(0) } // 0 = all, 1 = in stock, 2 = empty
    // Holds at most one ingredient, so expanding one row's note collapses whichever row was open
    // before.
    val editingNote = remember { mutableStateOf<String?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    var showScan by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once when the tab enters composition. If inventory() throws, loaded
    // stays false, error is set and the notes request is skipped.
    LaunchedEffect(Unit) {
        try {
            items = api.inventory()
            loaded = true
            globalNotes = runCatching { api.accountInventoryGlobalNotes() }.getOrDefault(emptyMap())
        } catch (e: Exception) {
            error = e.message
        }
    }

    // Copies the delegated state into plain vals because Kotlin cannot smart-cast delegated
    // properties, and the when branches rely on the null checks.
    val cabinet = items
    val failure = error
    Column(Modifier.fillMaxSize()) {
        when {
            failure != null -> {
                Text(failure, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            !loaded -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            else -> {
                // Summed over the whole cabinet, not the filtered rows. With counts 2, 0 and 3 it
                // shows "5 bottles" even when the Empty filter leaves a single row on screen.
                val total = cabinet.sumOf { it.count }
                // Search is trimmed, and a blank search matches everything. Otherwise it is a
                // case-insensitive substring test, so "gin" matches "Sloe Gin".
                val filtered = cabinet.filter { item ->
                    val matchesSearch = search.trim().let {
                        it.isEmpty() || item.ingredient.contains(it, ignoreCase = true)
                    }
                    // In stock means a count above zero, and Empty means exactly zero.
                    val matchesStock = when (stockFilter) {
                        0 -> true
                        1 -> item.count > 0
                        2 -> item.count == 0
                        else -> false
                    }
                    matchesSearch && matchesStock
                }
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    label = { Text("Search ingredients") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                )
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FilterChip(selected = stockFilter == 0, onClick = { stockFilter = 0 }, label = { Text("All") })
                    FilterChip(selected = stockFilter == 1, onClick = { stockFilter = 1 }, label = { Text("In stock") })
                    FilterChip(selected = stockFilter == 2, onClick = { stockFilter = 2 }, label = { Text("Empty") })
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight makes the label take the spare width, pushing the scan, clear and
                    // save controls to the right edge.
                    Text("$total bottles", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                    IconButton(onClick = { showScan = true }) { Icon(Icons.Filled.QrCodeScanner, "Scan to adjust") }
                    OutlinedButton(onClick = { confirmClear = true }, enabled = !saving) { Text("Clear shelf") }
                    Button(
                        onClick = {
                            // Save the full list as the new inventory.
                            scope.launch {
                                saving = true
                                status = null
                                try {
                                    api.accountSaveInventory(cabinet)
                                    // An edit made while the request ran was not sent, so it stays unsaved.
                                    dirty = items != cabinet
                                    statusIsError = false
                                    status = "Inventory updated."
                                } catch (e: ApiException) {
                                    statusIsError = true
                                    status = e.message
                                }
                                saving = false
                            }
                        },
                        enabled = !saving,
                    ) { Text(if (dirty) "Save" else "Saved") }
                }
                // Shown for whichever of Save or Clear shelf ran last.
                status?.let { AccountMessage(it, statusIsError, Modifier.padding(horizontal = 12.dp)) }
                // Appears above the LazyColumn, which still composes with only its trailing
                // spacer.
                if (filtered.isEmpty()) {
                    Text("No ingredients found.", Modifier.padding(16.dp))
                }
                LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Rows are keyed by ingredient, so names must be unique within the list, as
                    // LazyColumn requires distinct keys. Delete only sets the count to zero and
                    // keeps the row, so under the In stock filter it vanishes from view but is
                    // still saved.
                    items(filtered, key = { it.ingredient }) { row ->
                        Card(Modifier.fillMaxWidth()) {
                            InventoryItemColumnContent(
                                isExpanded = editingNote.value == row.ingredient,
                                globalNote = globalNotes[row.ingredient].orEmpty(),
                                item = row,
                                expandedState = editingNote,
                                itemsState = itemsState,
                                dirtyState = dirtyState,
                                onDelete = { change(itemsState, dirtyState, row.ingredient) { it.copy(count = 0) } },
                            )
                        }
                    }
                    // Adds trailing space after the last row.
                    item { Spacer(Modifier.height(24.dp)) }
                }
                if (confirmClear) {
                    // Confirming closes the dialog first, then asks the server to clear the
                    // shelf. On success, items is replaced with a copy of the cabinet with every
                    // count at zero.
                    AlertDialog(
                        onDismissRequest = { confirmClear = false },
                        title = { Text("Clear shelf") },
                        text = { Text("Empty the whole shelf? You can re-add bottles and save again.") },
                        confirmButton = {
                            TextButton(onClick = {
                                confirmClear = false
                                // Set every bottle on the shelf to zero.
                                scope.launch {
                                    saving = true
                                    status = null
                                    try {
                                        api.accountClearInventory()
                                        items = cabinet.map { it.copy(count = 0) }
                                        dirty = false
                                        statusIsError = false
                                        status = "Shelf cleared."
                                    } catch (e: ApiException) {
                                        statusIsError = true
                                        status = e.message
                                    }
                                    saving = false
                                }
                            }) { Text("Clear") }
                        },
                        dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
                    )
                }
                // The dialog receives every ingredient name, not just the filtered rows, so its
                // bottle picker can find hidden entries too.
                if (showScan) {
                    // Scanned adjustments go through change, so they stay unsaved until Save. The
                    // count is clamped at zero, so removing from a count of 0 leaves it at 0
                    // rather than -1.
                    AccountScanDialog(
                        api = api,
                        ingredients = cabinet.map { it.ingredient },
                        onApply = { ingredient, delta ->
                            change(itemsState, dirtyState, ingredient) { item ->
                                item.copy(count = (item.count + delta).coerceAtLeast(0))
                            }
                        },
                        onDismiss = { showScan = false },
                    )
                }
            }
        }
    }
}

/** Lookup sheet for the account tab: scan or type a barcode, resolve it to an
 *  ingredient (assigning it to a bottle if needed) and apply ±1 to the live list. */
@Composable
private fun AccountScanDialog(
    api: ApiClient,
    ingredients: List<String>,
    onApply: (String, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds only letters and digits, because both the camera result and typed input are filtered
    // before they are stored.
    var code by remember { mutableStateOf("") }
    var remove by remember { mutableStateOf(false) }
    // While non-null, the bottle picker below is shown, and the chosen bottle is mapped to this
    // code.
    var mappingBarcode by remember { mutableStateOf<String?>(null) } // barcode being assigned to a bottle
    var pick by remember { mutableStateOf("") }
    // The last ingredient that was resolved or mapped. While set and no mapping is open, it offers
    // reassigning the current code.
    var lastIngredient by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageIsError by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Recomputed on every recomposition from the Add/Remove chips. Each click lambda reads the
    // value current when it was composed.
    val delta = if (remove) -1 else 1

    // Tapping outside is ignored while a request is running, but the Done button always closes the
    // dialog.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Scan to adjust") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !remove, onClick = { remove = false }, label = { Text("Add") })
                    FilterChip(selected = remove, onClick = { remove = true }, label = { Text("Remove") })
                }
                // A new scanner client is built on each tap and accepts every barcode format. A
                // scan only fills the code field; the user still has to tap Look up.
                OutlinedButton(
                    onClick = {
                        val scanner = GmsBarcodeScanning.getClient(
                            context,
                            GmsBarcodeScannerOptions.Builder()
                                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                                .build(),
                        )
                        scanner.startScan()
                            .addOnSuccessListener { barcode ->
                                val value = barcode.rawValue.orEmpty().filter { it.isLetterOrDigit() }
                                // A missing rawValue becomes an empty string here, which leads to
                                // the couldn't-read message below.
                                code = value
                                messageIsError = false
                                message = if (value.isBlank()) "Couldn't read that code." else "Scanned $value. Tap Look up."
                            }
                            .addOnFailureListener { e ->
                                messageIsError = true
                                message = e.message ?: "Camera scan failed. Type the barcode instead."
                            }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Scan with camera") }
                // Typed input is stripped the same way, so "5012-345 678" is stored as
                // "5012345678".
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { c -> c.isLetterOrDigit() } },
                    label = { Text("Barcode") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Enabled only when nothing is running and the code has at least 6 characters.
                // Before the request, it clears any open mapping. A known barcode applies delta
                // straight away. A null ingredient opens the picker with this code as the mapping
                // target. An ApiException only shows its message.
                Button(
                    onClick = {
                        scope.launch {
                            busy = true
                            message = null
                            mappingBarcode = null
                            try {
                                val name = api.accountScanBottle(code, null).takeIf { it.matched }?.ingredient
                                if (name != null) {
                                    onApply(name, delta)
                                    lastIngredient = name
                                    messageIsError = false
                                    message = if (remove) "-1 $name" else "+1 $name"
                                } else {
                                    // Unknown barcode: let the user pick the bottle it belongs to.
                                    lastIngredient = null
                                    mappingBarcode = code
                                    messageIsError = false
                                    message = "Unknown barcode — tap the bottle to add."
                                }
                            } catch (e: ApiException) {
                                messageIsError = true
                                message = e.message
                            }
                            busy = false
                        }
                    },
                    enabled = !busy && code.length >= 6,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Look up") }
                // Hidden after an unknown lookup because lastIngredient is reset there. This lets
                // a code that already resolved be pointed at a different bottle.
                if (lastIngredient != null && mappingBarcode == null) {
                    TextButton(onClick = { mappingBarcode = code }) { Text("Assign to a bottle") }
                }
                mappingBarcode?.let { target ->
                    OutlinedTextField(
                        value = pick,
                        onValueChange = { pick = it },
                        label = { Text("Find bottle") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Suggests up to six names that contain the trimmed search text, ignoring
                    // case. A blank search shows no suggestions at all.
                    ingredients.filter { pick.isNotBlank() && it.contains(pick.trim(), ignoreCase = true) }
                        .take(6)
                        .forEach { name ->
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        busy = true
                                        try {
                                            // The mapping is saved before the count changes, so if
                                            // the mapping call throws, the live list is left untouched
                                            // and the picker stays open.
                                            api.accountScanBottle(target, name)
                                            onApply(name, delta)
                                            lastIngredient = name
                                            // Closing the picker and clearing the search here
                                            // makes the next lookup start clean.
                                            mappingBarcode = null
                                            pick = ""
                                            messageIsError = false
                                            message = if (delta < 0) "-1 $name" else "+1 $name"
                                        } catch (e: ApiException) {
                                            messageIsError = true
                                            message = e.message
                                        }
                                        busy = false
                                    }
                                },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(name) }
                        }
                }
                // Shows scan, lookup and mapping results in one place. Each new request clears or
                // replaces the previous message.
                message?.let { AccountMessage(it, messageIsError) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}

// Apply a transform to one ingredient and mark the list as unsaved.
fun change(items: MutableState<List<InventoryItem>>, dirty: MutableState<Boolean>, ingredient: String, transform: (InventoryItem) -> InventoryItem) {
    // Rewrites every entry whose ingredient equals the argument and leaves the rest as they
    // are.
    items.value = items.value.map { if (it.ingredient == ingredient) transform(it) else it }
    dirty.value = true
}
