/*
 * Gives the save button its label, switching to the dirty text while unsaved edits exist.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun saveButtonContent(plain: String, dirty: String, isDirty: Boolean): @Composable RowScope.() -> Unit = { Text(if (isDirty) dirty else plain) }
