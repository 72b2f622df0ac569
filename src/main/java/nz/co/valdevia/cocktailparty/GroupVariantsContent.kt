/*
 * Shows one group of ingredient variants: the suggested canonical name, its total recipe count and
 * each variant with its own count. Each variant that differs from the canonical name gets a button
 * that only calls confirm with a title, text, the pending-confirmation state and a lambda. The
 * merge request and its notice happen inside that lambda, through runAction.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class GroupVariantsContent(
  private val group: JSONObject,
  private val scope: CoroutineScope,
  private val refreshKey: MutableState<Int>,
  private val api: ApiClient,
  private val loading: MutableState<Boolean>,
  private val notice: MutableState<String>,
  private val noticeIsError: MutableState<Boolean>,
  private val confirmationTitle: MutableState<String>,
  private val confirmationText: MutableState<String>,
  private val pendingConfirmation: MutableState<(() -> Unit)?>,
) {
  @Composable
  operator fun invoke(
    adminCard: ColumnScope,
  ) {
    Text(
      "Suggested canonical: ${
        group.optString(
          "canonicalIngredient",
        )
      }",
      fontWeight = FontWeight.Bold,
    )
    // optInt yields 0 for a missing count, so the line reads "0 recipe uses".
    Text(
      text = "${group.optInt("totalRecipeCount")} recipe uses",
    )
    // Read once, so the comparison and every button label use the same name.
    val canonical = group.optString("canonicalIngredient")
    array(
      group,
      "variants",
    ).forEach { variant ->
      val ingredient = variant.optString("ingredient")
      Text(
        text = "$ingredient (${variant.optInt("recipeCount")} recipes)",
        fontWeight = FontWeight.SemiBold,
      )
      // With canonical 'lime' and variants 'lime' and 'limes', only 'limes' gets a button.
      if (ingredient != canonical) {
        SmallOutlinedButton(
          "Merge $ingredient into $canonical",
          { mergeIngredientsConfirm(ingredient, canonical) },
        )
      }
    }
  }

  fun mergeIngredientsConfirm(ingredient: String, canonical: String) {
    // The merge sits in the lambda given to confirm, after the dialog title and text.
    confirm(
      confirmationTitle,
      confirmationText,
      pendingConfirmation,
      "Merge ingredients",
      "Replace '$ingredient' with '$canonical' throughout recipes and inventory?",
    ) {
      scope.runAction(
        loading,
        notice,
        noticeIsError,
        refreshKey,
      ) {
        // The canonical name goes first, then the name being replaced. A reply with a "result"
        // object reporting 12 gives "Merged; 12 recipe rows updated."; without it, the fallback
        // text is used.
        api.adminMergeIngredient(canonical, ingredient).optJSONObject("result")
          ?.let { result ->
            "Merged; ${result.optInt("recipeRowsUpdated")} recipe rows updated."
          } ?: "Ingredients merged."
      }
    }
  }
}
