/*
 * Lays out the password-recovery form and hands its remembered MutableStates, unwrapped, to
 * forgotPasswordSendResetEmail, forgotPasswordResendVerification and forgotPasswordSubmitReset,
 * each launched in a coroutine on click. All three helpers receive the same busy, message and
 * isError states, so whatever one of them writes shows in the single AccountMessage slot and gates
 * every button at once. The reset helper also receives tokenInput, password, confirm and
 * resetDone, and the screen itself only reads resetDone, to relabel the way back to log in.
 * Nothing here calls onOpenLogin except the final text button.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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

/** Reset email, resend verification, and setting a new password from a pasted reset link or token. */
@Composable
fun ForgotPasswordScreen(client: ApiClient, onOpenLogin: () -> Unit) {
    // The coroutine scope is bound to this composition, so jobs launched from the buttons are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // This single flag is shared by all three actions; each button is enabled only while
    // busy.value is false.
    val busy = remember { mutableStateOf(false) }
    // The email field feeds both the reset-email action and the resend-verification action.
    val email = remember { mutableStateOf("") }
    val tokenInput = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // This flag is never set in this function; it only switches the bottom button label to "Log in
    // now".
    val resetDone = remember { mutableStateOf(false) }
    // An empty string hides the message box, because of the isNotBlank check below.
    val message = remember { mutableStateOf("") }
    // This value is passed to AccountMessage to mark the text as an error or a confirmation.
    val isError = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark()
        Text("Forgot password", style = MaterialTheme.typography.titleLarge)
        // A blank message, such as the initial "" or whitespace only, shows nothing.
        if (message.value.isNotBlank()) AccountMessage(message.value, isError.value)
        OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The click launches a new coroutine each time; a second click is prevented only by the
        // enabled flag.
        Button(
            onClick = { scope.launch { forgotPasswordSendResetEmail(client, busy, email, message, isError) } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Send reset email") }
        OutlinedButton(
            onClick = { scope.launch { forgotPasswordResendVerification(client, busy, email, message, isError) } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Resend verification email") }
        HorizontalDivider()
        Text("I have a reset link", style = MaterialTheme.typography.titleMedium)
        // This one field takes either a full reset link or a bare token, and the raw input is
        // passed to forgotPasswordSubmitReset unchanged.
        OutlinedTextField(tokenInput.value, { tokenInput.value = it }, label = { Text("Reset link or token") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password.value, { password.value = it }, label = { Text("New password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            confirm.value, { confirm.value = it }, label = { Text("Confirm new password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // The password and confirmation are passed raw, and any comparison between them happens
        // inside forgotPasswordSubmitReset.
        Button(
            onClick = { scope.launch { forgotPasswordSubmitReset(client, busy, tokenInput, password, confirm, resetDone, message, isError) } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Reset password") }
        // Both labels call the same onOpenLogin; only the wording changes after resetDone becomes
        // true.
        TextButton(onClick = onOpenLogin) { Text(if (resetDone.value) "Log in now" else "Back to log in") }
    }
}
