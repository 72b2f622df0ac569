/*
 * Shows the signed-in account's profile. ProfileScreen wraps the form in AccountScaffold and lets
 * AccountLoader fetch accountProfile; ProfileForm gets the loaded profile and ignores the loader's
 * second lambda argument. The form keeps every editable value in one immutable Map held by a
 * MutableState, and each edit replaces the whole map, which triggers recomposition. Saving posts
 * that map as it stands, and the outcome is kept as a text-and-error pair shown above the button.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Details, units and password, all saved in one form post. */
@Composable
fun ProfileScreen(api: ApiClient, onBack: () -> Unit) {
    AccountScaffold("Profile", onBack) {
        // The second lambda parameter supplied by AccountLoader is not used here.
        AccountLoader({ api.accountProfile() }) { profile, _ -> ProfileForm(api, profile) }
    }
}

@Composable
private fun ProfileForm(api: ApiClient, profile: AccountProfile) {
    val scope = rememberCoroutineScope()
    // Plain strings keyed by form field name; the three password fields blank mean no change.
    val fields = remember {
        mutableStateOf(
            mapOf(
                "fullName" to profile.fullName, "dateOfBirth" to profile.dateOfBirth, "suburb" to profile.suburb,
                "city" to profile.city, "country" to profile.country, "measurementUnit" to profile.measurementUnit,
                "currentPassword" to "", "newPassword" to "", "confirmPassword" to "",
            )
        )
    }
    var busy by remember { mutableStateOf(false) }
    // The first element is the message and the second is true for an error; null shows no message.
    var result by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(profile.email, style = MaterialTheme.typography.titleLarge)
        // The premium suffix is appended only when hasPremium is true, for example "Role: User ·
        // Premium".
        Text("Role: ${profile.role}" + if (profile.hasPremium) " · Premium" else "")
        Text("Details", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        ProfileField(fields, "fullName", "Full name")
        ProfileField(fields, "dateOfBirth", "Date of birth (YYYY-MM-DD)")
        ProfileField(fields, "suburb", "Suburb")
        ProfileField(fields, "city", "City")
        ProfileField(fields, "country", "Country")
        Text("Measurement unit", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair maps the submitted value to its chip label, and a chip is selected when
            // the map holds exactly that value, such as "imperial".
            listOf("metric" to "Metric", "imperial" to "Imperial").forEach { (unit, label) ->
                FilterChip(
                    selected = fields.value["measurementUnit"] == unit,
                    onClick = { fields.value += "measurementUnit" to unit },
                    label = { Text(label) },
                )
            }
        }
        Text("Change password", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        ProfileField(fields, "currentPassword", "Current password", password = true)
        ProfileField(fields, "newPassword", "New password", password = true)
        ProfileField(fields, "confirmPassword", "Confirm new password", password = true)
        result?.let { (text, error) -> AccountMessage(text, error) }
        Button(
            onClick = {
                scope.launch {
                    busy = true
                    // The whole try/catch is an expression, so every path, including a thrown
                    // exception, assigns a message pair to result.
                    result = try {
                        // All nine keys are sent, including empty password fields, exactly as they
                        // are in the map at click time.
                        val saved = api.accountSaveProfile(fields.value)
                        // On failure the password fields are kept, so after a wrong current
                        // password the user can retype only that field and save again.
                        if (saved.ok) {
                            // The password fields are cleared so the next save does not repeat the change.
                            fields.value += listOf("currentPassword" to "", "newPassword" to "", "confirmPassword" to "")
                            (saved.success ?: "Profile saved.") to false
                        } else {
                            (saved.error ?: "Unable to save profile.") to true
                        }
                    } catch (e: Exception) {
                        (e.message ?: "Unable to save profile.") to true
                    }
                    // This runs after every outcome because the try expression catches exceptions,
                    // so the button never stays disabled after an exception.
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Saving..." else "Save profile") }
    }
}

/**
 * A single text field bound to one key of the shared map; a missing key reads as "", and each
 * keystroke writes a new map with that key replaced.
 */
@Composable
private fun ProfileField(fields: MutableState<Map<String, String>>, key: String, label: String, password: Boolean = false) {
    // The password flag only masks the display; the stored value is the plain text that gets
    // posted.
    OutlinedTextField(
        fields.value[key].orEmpty(), { fields.value += key to it }, label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
