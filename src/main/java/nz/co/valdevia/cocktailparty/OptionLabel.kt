/*
 * Holds one option string and, when invoked inside a Row, shows it as Text filling the row's
 * width.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class OptionLabel(private val option: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(option, modifier = Modifier.fillMaxWidth())
    }
}
