/*
 * Shows the metric-conversion panel: a heading, a description and two buttons. Preview calls
 * runAction straight from the click with dryRunMetricConversion. Apply first hands confirm the
 * dialog title, message and pending-action state, with the runAction call for
 * applyMetricConversion as its trailing lambda. Both paths share the caller's loading, notice,
 * noticeIsError and refreshKey state.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope

internal class MetricConversionContent(private val scope: CoroutineScope, private val refreshKey: MutableState<Int>, private val api: ApiClient, private val loading: MutableState<Boolean>, private val notice: MutableState<String>, private val noticeIsError: MutableState<Boolean>, private val confirmationTitle: MutableState<String>, private val confirmationText: MutableState<String>, private val pendingConfirmation: MutableState<(() -> Unit)?>) {
    @Composable
    fun ColumnScope.Content() {
        Text("Convert measurements to metric", fontWeight = FontWeight.Bold)
        Text("Recognized oz, cups, tbsp, tsp, pints, quarts, gallons and shots are converted. Preview makes no changes.")
        // Skips confirmation because it sends the false flag, which the description says makes no
        // changes.
        SmallOutlinedButton(
            text = "Run dry preview",
            onClick = {
                scope.runAction(loading, notice, noticeIsError, refreshKey) { dryRunMetricConversion(api) }
            }
        )
        // Uses SmallButton instead of the outlined style for the action that writes to the
        // database.
        SmallButton(
            text = "Apply conversion",
            onClick = {
                confirm(
                    confirmationTitle = confirmationTitle,
                    confirmationText = confirmationText,
                    pendingConfirmation = pendingConfirmation,
                    title = "Apply metric conversion",
                    message = "Update all recognized recipe quantities? This affects the database."
                ) { scope.runAction(loading, notice, noticeIsError, refreshKey) { applyMetricConversion(api) } }
            }
        )
    }

}
