/*
 * Renders an admin form for mapping a barcode to an ingredient, kept in two shared string states
 * that the inputs write into. The save button hands runAction a block that sends both current
 * values to adminSaveBarcode and turns the reply into a message with formMessage.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class BarcodeMappingContent(
  private val barcodeText: MutableState<String>,
  private val mappedIngredient: MutableState<String>,
  private val scope: CoroutineScope,
  private val refreshKey: MutableState<Int>,
  private val api: ApiClient,
  private val loading: MutableState<Boolean>,
  private val notice: MutableState<String>,
  private val noticeIsError: MutableState<Boolean>,
  private val data: MutableState<JSONObject>,
) {
  @Composable
  operator fun invoke(
    adminCard: ColumnScope,
  ) {
    Text(
      text = "Add or edit a barcode mapping",
      fontWeight = FontWeight.Bold,
    )
    // Each input writes straight back into shared state, so its text survives recomposition and
    // the save action can read it.
    AdminInput(
      barcodeText.value,
      { barcodeText.value = it },
      "Barcode",
    )
    AdminInput(
      mappedIngredient.value,
      { mappedIngredient.value = it },
      "Ingredient",
    )
    SmallButton(
      "Save mapping",
      {
        // The block reads the two values when it runs, not when the form is drawn, so it saves
        // whatever the inputs hold at that moment.
        scope.runAction(
          loading,
          notice,
          noticeIsError,
          refreshKey,
        ) {
          api.adminSaveBarcode(
            barcodeText.value,
            mappedIngredient.value,
          ).formMessage()
        }
      },
    )
    // take(15) caps the list: with 40 known names, only the first 15 show, joined with commas.
    Text(
      text = "Known ingredients: ${
        stringArray(
          data.value,
          "ingredients",
        ).take(15).joinToString()
      }",
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
