/*
 * Clears the inventory through the API and, on success, zeroes every count and clears the dirty
 * flag. On an exception it only reports the error. Busy is lowered after either outcome.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

suspend fun clearInventory(
    api: ApiClient,
    current: List<InventoryItem>,
    busy: MutableState<Boolean>,
    items: MutableState<List<InventoryItem>>,
    dirty: MutableState<Boolean>,
    statusIsError: MutableState<Boolean>,
    status: MutableState<String>
) {
    busy.value = true
    try {
        api.accountClearInventory()
        // Counts are rebuilt from current, not items, so edits made to items during the call are
        // replaced.
        items.value = current.map { it.copy(count = 0) }
        dirty.value = false
        statusIsError.value = false
        status.value = "Inventory cleared."
    } catch (error: Exception) {
        statusIsError.value = true
        status.value = error.message ?: "Unable to clear inventory."
    }
    busy.value = false
}
