package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
private fun PartyRecipePicker(
    options: List<PartyRecipeOption>,
    selectedId: Int?,
    enabled: Boolean,
    onSelect: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // This is null when selectedId is null or matches no option, so the button falls back to the
    // placeholder.
    val label = options.firstOrNull { it.id == selectedId }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Cocktail", style = MaterialTheme.typography.labelMedium)
        // The Box anchors the DropdownMenu to the button's position.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            ) {
                Text(label?.name ?: "Select a cocktail", maxLines = 1)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.name) },
                        onClick = {
                            expanded = false
                            onSelect(option.id)
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun PartyLastCallBanner(lockAtMillis: Long, graceMillis: Long) {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the clock periodically so the countdown updates.
    LaunchedEffect(lockAtMillis) {
        // The loop ends only when this composable leaves composition or lockAtMillis changes, both
        // of which cancel the delay.
        while (true) {
            now = System.currentTimeMillis()
            delay(300)
        }
    }
    // Grace is added to now, so the lock reads as hit graceMillis before lockAtMillis. For
    // example, lockAt 10 000 ms ahead with grace 2 000 ms gives 8 000 ms. The value is clamped at
    // zero, and the rounding below shows 1 ms left as 1s.
    val remainingMs = (lockAtMillis - (now + graceMillis)).coerceAtLeast(0L)
    // Round up to whole seconds.
    val remainingSeconds = (remainingMs + 999) / 1000
    PartyCard(
        title = "Last Call Lock",
        if (remainingMs == 0L) {
            // The card switches colour once remainingMs reaches zero.
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.tertiaryContainer
        }
    ) {
        Text(
            text = if (remainingMs == 0L) {
                "Lock hit! Finalizing round now..."
            } else {
                "Last call in ${remainingSeconds}s. Unsubmitted orders will auto-lock when the timer hits zero."
            },
            fontWeight = FontWeight.SemiBold
        )
    }
}
