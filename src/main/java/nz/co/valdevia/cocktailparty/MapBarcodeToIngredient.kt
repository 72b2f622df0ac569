/*
 * Maps an unknown barcode, held in target, to the option the user picked by calling the account
 * scan lookup. It applies the stock change at most once per scan, then clears the pending barcode
 * and search text. A failure only sets the error flag and message.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

suspend fun mapBarcodeToIngredient(
    api: ApiClient,
    target: String,
    option: String,
    onApply: (String, Int) -> Unit,
    delta: Int,
    busy: MutableState<Boolean>,
    lastIngredient: MutableState<String?>,
    mappingBarcode: MutableState<String?>,
    pickQuery: MutableState<String>,
    isError: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    busy.value = true
    try {
        val result = api.accountScanBottle(target, option)
        // A blank ingredient from the server falls back to the option the user picked.
        val chosen = result.ingredient.ifBlank { option }
        // Only apply the delta if no ingredient was applied for this scan yet
        if (lastIngredient.value == null) onApply(chosen, delta)
        lastIngredient.value = chosen
        mappingBarcode.value = null
        pickQuery.value = ""
        isError.value = false
        message.value = "Barcode mapped to $chosen. Remember to Save."
    } catch (error: Exception) {
        isError.value = true
        message.value = error.message ?: "Unable to map barcode."
    }
    busy.value = false
}
