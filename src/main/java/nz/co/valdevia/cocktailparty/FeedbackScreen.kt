/*
 * Lets the user type and send one feedback message. The text, a busy flag and the last result are
 * all remembered inside the AccountScaffold content. Send launches a coroutine that calls
 * api.accountSendFeedback and turns the outcome into a result pair of text and error flag. The
 * message above the button is shown from that pair. The server's own success or error text is
 * preferred, with fixed fallbacks when it gives none or the call throws.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Sends one message to the admin, who reads it under the admin feedback messages. */
@Composable
fun FeedbackScreen(api: ApiClient, onBack: () -> Unit) {
    AccountScaffold("Feedback", onBack) {
        val scope = rememberCoroutineScope()
        var message by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        // The first value is the text to show and the second is true for an error; null, the
        // starting value, shows no message.
        var result by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Tell us what you think, or report a problem.", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                message, { message = it }, label = { Text("Message") }, minLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            // Placed between the field and the button, so the latest outcome stays visible until
            // the next send replaces it.
            result?.let { (text, error) -> AccountMessage(text, error) }
            Button(
                onClick = {
                    scope.launch {
                        // busy disables the button from the start of the request, so repeated taps
                        // can't launch overlapping sends.
                        busy = true
                        result = try {
                            // Sends the message as it stands when the coroutine runs. On a failed
                            // send the text is kept, so the user can try again without retyping.
                            val sent = api.accountSendFeedback(message)
                            if (sent.ok) {
                                // Cleared so the same message is not sent twice.
                                message = ""
                                (sent.success ?: "Thanks for your feedback.") to false
                            } else {
                                (sent.error ?: "Unable to send feedback.") to true
                            }
                        } catch (e: Exception) {
                            (e.message ?: "Unable to send feedback.") to true
                        }
                        // Reached after both the try and the catch paths, because any Exception is
                        // turned into an error result above instead of leaving the coroutine.
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "Sending..." else "Send") }
        }
    }
}
