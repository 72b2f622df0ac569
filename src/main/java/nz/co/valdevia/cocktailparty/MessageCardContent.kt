/*
 * Renders one admin message from its JSON object: the sender's email, the send time and the text,
 * then either a "Read" label or a button. The button passes markReadAction for this message to
 * runAction, together with the shared loading, notice, error and refresh state.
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

@Composable
fun ColumnScope.MessageCardContent(
    message: JSONObject,
    scope: CoroutineScope,
    refreshKey: MutableState<Int>,
    api: ApiClient,
    loading: MutableState<Boolean>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
) {
    Text(message.optString("userEmail"), fontWeight = FontWeight.Bold)
    Text("Sent ${message.optString("createdAt")}", style = MaterialTheme.typography.bodySmall)
    Text(message.optString("message"))
    // A missing isRead counts as false, so that message shows the button.
    if (message.optBoolean("isRead")) {
        Text("Read", color = AdminBlue)
    } else {
        SmallButton("Mark as read") {
            scope.runAction(
                loading,
                notice,
                noticeIsError,
                refreshKey,
                markReadAction(api, message),
            )
        }
    }
}
