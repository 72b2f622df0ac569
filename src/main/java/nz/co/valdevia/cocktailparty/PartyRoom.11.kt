package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun PartyPrepareItem(order: PartyPrepareOrder) {
    // Expansion belongs to this item alone and starts collapsed. remember keeps it across
    // recomposition, but it resets when the item leaves composition or the activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count suffix appears only above one, so quantity 1 reads "Guest: Negroni" and
            // quantity 3 reads "Guest: Negroni x3". Zero or negative also show no suffix.
            Text(
                "${order.participantName}: ${order.recipeName}${if (order.quantity > 1) " x${order.quantity}" else ""}",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            // The title's weight(1f) takes only the width left over, so this button keeps its size
            // even beside long names.
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Hide recipe" else "Recipe")
            }
        }
        if (expanded) {
            val recipe = order.recipe
            // A missing recipe still lets the item expand and shows a note instead of the details.
            if (recipe == null) {
                Text(
                    "Recipe details are unavailable for this drink.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(recipe.category, style = MaterialTheme.typography.labelMedium)
                Text(
                    "Ingredients",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                recipe.ingredients.forEach { line ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            line.ingredient,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(line.quantity, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // A blank method is skipped so an empty Text adds no extra 4.dp gap to the column.
                if (recipe.method.isNotBlank()) {
                    Text(recipe.method, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        HorizontalDivider()
    }
}

/**
 * Writing a Compose state value recomposes every reader of that state.
 */
private fun setLastCallValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setPartyState(state: MutableState<PartyState?>, value: PartyState) {
    state.value = value
}

internal fun setRoomNameState(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setRoomTextState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setHouseRules(state: MutableState<PartyHouseRules?>, value: PartyHouseRules) {
    state.value = value
}

private fun setOrderingSelection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setVotingSelection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setCouponSelection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
