/*
 * Renders one barcode mapping inside a Column: its barcode value in bold, its ingredient, and edit
 * and delete buttons. Editing only copies the two values into the caller's form state. Deleting
 * hands confirm the dialog title, message and pending-action state, with a runAction call that
 * runs deleteBarcodeMapping on the given scope as its trailing lambda. The caller owns and passes
 * in all of this state, and the class keeps none of its own beyond these references.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class MappingCardContent(private val mapping: org.json.JSONObject, private val barcodeText: androidx.compose.runtime.MutableState<String>, private val mappedIngredient: androidx.compose.runtime.MutableState<String>, private val scope: kotlinx.coroutines.CoroutineScope, private val refreshKey: androidx.compose.runtime.MutableState<Int>, private val api: ApiClient, private val loading: androidx.compose.runtime.MutableState<Boolean>, private val notice: androidx.compose.runtime.MutableState<String>, private val noticeIsError: androidx.compose.runtime.MutableState<Boolean>, private val confirmationTitle: androidx.compose.runtime.MutableState<String>, private val confirmationText: androidx.compose.runtime.MutableState<String>, private val pendingConfirmation: androidx.compose.runtime.MutableState<(() -> Unit)?>) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            mapping.optString("barcodeValue"),
            fontWeight = FontWeight.Bold
        )
        Text(mapping.optString("ingredient"))
        // Writes only to state the caller owns, so the edit form shows this mapping without any
        // network call.
        SmallOutlinedButton(
            text = "Edit mapping",
            onClick = {
                // Load this mapping into the edit form
                barcodeText.value = mapping.optString("barcodeValue")
                mappedIngredient.value = mapping.optString("ingredient")
            }
        )
        SmallOutlinedButton(
            text = "Delete mapping",
            onClick = {
                confirm(
                    confirmationTitle = confirmationTitle,
                    confirmationText = confirmationText,
                    pendingConfirmation = pendingConfirmation,
                    title = "Delete barcode mapping",
                    message = "Delete mapping ${mapping.optString("barcodeValue")}?"
                ) {
                    // Passed to confirm as the trailing lambda rather than run straight from the
                    // click. It shares loading, notice, noticeIsError and refreshKey with the rest
                    // of the screen.
                    scope.runAction(loading, notice, noticeIsError, refreshKey) {
                        deleteBarcodeMapping(api, mapping)
                    }
                }
            }
        )
    }

}
