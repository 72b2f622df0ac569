package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 2500 milliseconds, which is 2.5 seconds.
 */
private const val PARTY_POLL_MS = 2500L

/**
 * Each pair is a reaction key and its display label, kept in this order.
 */
private val partyReactions =
    listOf("unfair" to "Unfair", "deserved" to "Deserved", "heroic" to "Heroic", "tragic" to "Tragic")

/**
 * Unknown coupon types fall back to the raw type string, so a new type still shows something
 * rather than failing.
 */
private fun partyCouponLabel(type: String): String = when (type) {
    "shotgun_not_me" -> "Shotgun Not Me"
    "double_up" -> "Double Up"
    "deny" -> "Deny"
    "bitch_switch" -> "The Bitch Switch"
    else -> type
}

@Composable
fun PartyCard(
    title: String?,
    container: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = container),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null title adds no Text, so spacedBy inserts no leading gap and content starts at
            // the top.
            if (title != null) Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            content()
        }
    }
}

@Composable
fun PartyBanner(text: String, isError: Boolean) {
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    // Container and content colours switch together, keeping the on-colour that matches each
    // background.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = if (isError) scheme.errorContainer else scheme.primaryContainer,
        contentColor = if (isError) scheme.onErrorContainer else scheme.onPrimaryContainer,
    ) { Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium) }
}

@Composable
private fun PartyChip(text: String) {
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
