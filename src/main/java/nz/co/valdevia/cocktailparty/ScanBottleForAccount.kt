/*
 * Looks up the scanned barcode without a chosen ingredient. A match applies delta to that
 * ingredient at once. A miss stores the barcode in mappingBarcode so the user can pick the
 * ingredient.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

suspend fun scanBottleForAccount(
    api: ApiClient,
    onApply: (String, Int) -> Unit,
    delta: Int,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    barcode: MutableState<String>,
    lastIngredient: MutableState<String?>,
    mappingBarcode: MutableState<String?>,
    isError: MutableState<Boolean>,
    removeMode: MutableState<Boolean>,
) {
    busy.value = true
    // Clears the previous message so a stale result is not shown while the lookup runs.
    message.value = null
    try {
        val result = api.accountScanBottle(barcode.value, null)
        if (result.matched) {
            onApply(result.ingredient, delta)
            lastIngredient.value = result.ingredient
            mappingBarcode.value = null
            isError.value = false
            message.value = "${result.ingredient} ${if (removeMode.value) "removed" else "added"}. Remember to Save."
        } else {
            // Clearing lastIngredient lets a later mapBarcodeToIngredient call apply the delta for
            // this scan.
            lastIngredient.value = null
            mappingBarcode.value = barcode.value
            isError.value = false
            message.value = "Unknown barcode. Pick the ingredient this bottle is."
        }
    } catch (error: Exception) {
        isError.value = true
        message.value = error.message ?: "Lookup failed."
    }
    busy.value = false
}
