/*
 * Deletes a mapping by its barcode value and returns the response's success text, or a fixed
 * default when that key is absent.
 */
package nz.co.valdevia.cocktailparty

internal suspend fun deleteBarcodeMapping(client: ApiClient, mapping: org.json.JSONObject): String {
    val json = client.adminDeleteBarcode(mapping.optString("barcodeValue"))
    return json.optString("success", "Barcode mapping deleted.")
}
