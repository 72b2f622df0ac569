/*
 * Keeps the email, password, busy flag and error in delegated Compose state, and on click runs
 * client.login in a coroutine. When login returns, onLoggedIn is called from inside that
 * coroutine; when it throws, the exception message becomes the error shown above the button and
 * the user stays on this screen. Registration and password recovery are reached only through the
 * two navigation callbacks.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Sign-in with email and password; a failed login shows the server's message and stays here. */
@Composable
fun LoginScreen(
    client: ApiClient,
    onOpenRegister: () -> Unit,
    onOpenForgotPassword: () -> Unit,
    onLoggedIn: () -> Unit,
) {
    // Launched login jobs belong to this composition and are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This flag disables the button and swaps its label while a login request is in flight.
    var busy by remember { mutableStateOf(false) }
    // Null means no error; any non-null string is rendered as an error message.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.cp_landing),
            contentDescription = "Cocktail Party",
            modifier = Modifier.fillMaxWidth().height(140.dp),
            contentScale = ContentScale.Fit,
        )
        Text("Log in", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password, { password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // The error is shown only when non-null, and always with error = true.
        error?.let { AccountMessage(it, error = true) }
        Button(
            onClick = {
                scope.launch {
                    // Busy is set before the request so a second tap cannot start a parallel
                    // login.
                    busy = true
                    // A previous error is cleared at the start of each attempt, so a stale message
                    // does not stay while retrying.
                    error = null
                    try {
                        client.login(email.trim(), password)
                        // This navigation runs only if login returned without throwing.
                        onLoggedIn()
                    } catch (e: Exception) {
                        // An exception without a message falls back to a fixed text.
                        error = e.message ?: "Unable to log in."
                    }
                    // Busy is cleared after both the success and the caught-failure paths,
                    // re-enabling the button.
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Logging in..." else "Log in") }
        TextButton(onClick = onOpenRegister) { Text("Create an account") }
        TextButton(onClick = onOpenForgotPassword) { Text("Forgot password?") }
        ValdeviaFooter()
    }
}
