/*
 * Builds the content of an item's button: the ingredient name, plus a pencil mark when the note
 * has non-whitespace text, in the primary colour while count is above zero.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal fun itemLabel(item: InventoryItem): @Composable RowScope.() -> Unit = { Text(item.ingredient + if (item.personalNote.isNotBlank()) " ✎" else "", modifier = Modifier.fillMaxWidth(), color = if (item.count > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface) }
