/*
 * Renders a Material 3 IconButton that calls onBack when clicked and shows whatever content the
 * caller passes in.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun PartyStatsBackButton(onBack: () -> Unit, content: @Composable () -> Unit) {
    IconButton(onBack, content = content)
}
