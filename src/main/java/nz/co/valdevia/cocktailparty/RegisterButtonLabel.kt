/*
 * Renders the registration button's text, showing "Creating..." while the busy flag is true and
 * "Create account" otherwise.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.RegisterButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Creating..." else "Create account")
}
