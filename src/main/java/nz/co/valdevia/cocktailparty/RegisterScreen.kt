/*
 * Builds the registration form and keeps its state in plain MutableStates that are passed whole to
 * registerSubmit and RegisterButtonLabel. A click launches registerSubmit with the client, the
 * three inputs and the busy, isError, done and message states; whatever it writes to those appears
 * here as the message box, the button's enabled flag and label, and the back button's wording.
 * This screen does no validation of its own.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** New account with email, password and confirmation, submitted through registerSubmit. */
@Composable
fun RegisterScreen(client: ApiClient, onOpenLogin: () -> Unit) {
    // Registration jobs launched from the button are cancelled when this screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Plain MutableStates, because registerSubmit and RegisterButtonLabel take them as they are.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Busy is handed to registerSubmit and RegisterButtonLabel, and the button stays disabled
    // while it is true.
    val busy = remember { mutableStateOf(false) }
    val isError = remember { mutableStateOf(false) }
    // The screen reads this flag only to change the back button label; registerSubmit receives it
    // to set.
    val done = remember { mutableStateOf(false) }
    // A blank message hides the message box.
    val message = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark()
        Text("Create account", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password.value, { password.value = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            confirm.value, { confirm.value = it }, label = { Text("Confirm password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // The message box sits below the fields and above the button, and isError sets its style.
        if (message.value.isNotBlank()) AccountMessage(message.value, isError.value)
        // Each click launches a fresh coroutine, and the enabled flag is the only guard against
        // overlapping submissions.
        Button(
            onClick = { scope.launch { registerSubmit(client, busy, email, password, confirm, isError, done, message) } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { RegisterButtonLabel(busy) }
        // Both labels lead to the same onOpenLogin callback.
        TextButton(onClick = onOpenLogin) { Text(if (done.value) "Go to log in" else "Back to log in") }
    }
}
