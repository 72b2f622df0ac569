/*
 * Shows a bold heading and then the master recipe's details, which RecipeDetailText renders from
 * the JSON object given at construction.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

internal class ComparisonContent(private val comparison: JSONObject) {
    @Composable
    fun ColumnScope.Content() {
        Text("Master recipe comparison", fontWeight = FontWeight.Bold)
        RecipeDetailText(comparison)
    }
}
