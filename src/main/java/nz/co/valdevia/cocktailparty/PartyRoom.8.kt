package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun PartyOrderingSection(state: PartyState, actions: PartyRoomActions) {
    // Without a round this section renders nothing.
    val round = state.round ?: return
    // The pick is reset whenever the round or the saved order changes.
    var picked by remember(round.number, state.viewerOrder?.recipeId) {
        mutableStateOf(state.viewerOrder?.recipeId)
    }
    PartyCard(
        title = "Order your drink",
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            if (state.houseRules.forcedParticipation) "Choose one available cocktail from the host inventory. This round does not allow opting out."
            else "Choose one available cocktail from the host inventory or skip this round.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only the host sees this, and only in round 1 before base coupons are assigned.
        if (state.isHost && round.number == 1 && !state.baseCouponsAssigned) {
            PartyBanner("Wait until everyone has joined before locking in your first drink. As soon as you submit your drink, coupons will be allocated randomly among current participants.", false)
        }
        val lastCallDeadlineMs = round.lastCallDeadlineMs
        // The banner needs both the house rule and a deadline on the round.
        if (state.houseRules.lastCallLock && lastCallDeadlineMs != null) {
            PartyLastCallBanner(lastCallDeadlineMs, state.clockOffsetMs)
        }
        state.viewerOrder?.let {
            Text(
                if (it.isOptOut) "Your order: no drink this round." else "Your order: ${it.recipeName ?: "none"}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
        }
        PartyRecipePicker(state.availableRecipes, picked, enabled = !actions.busy) { picked = it }
        // Copy the pick now so the action submits the choice made at click time, even if the pick
        // changes before it runs.
        Button(onClick = {
            val recipeId = picked
            actions.run("Drink order saved.") {
                PartyWriter.submitDrinkOrder(actions.client, actions.viewerId, recipeId, actions.retryUi)
            }
        }, enabled = !actions.busy && picked != null) {
            Text("Save drink choice")
        }
        // Opting out is offered only when Forced Participation is off.
        if (!state.houseRules.forcedParticipation) {
            OutlinedButton(onClick = {
                actions.run("You chose to skip this round.") {
                    PartyWriter.skipRound(actions.client, actions.viewerId, actions.retryUi)
                }
            }, enabled = !actions.busy) {
                Text("Opt out this round")
            }
        } else {
            Text("Forced Participation is active for this party. Everyone must choose a drink.", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PartyVotingSection(state: PartyState, nameById: Map<Int, String>, actions: PartyRoomActions) {
    // A new round number, or a missing round, clears the unsent vote target.
    var target by remember(state.round?.number) { mutableStateOf<Int?>(null) }
    PartyCard(
        title = "Vote for Drinks Bitch",
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Text("Everyone votes. People who skipped drinks are not eligible.", style = MaterialTheme.typography.bodyMedium)
        // Once a vote is recorded the picker is hidden, so a vote cannot be changed from this
        // screen.
        state.viewerVoteTargetId?.let {
            Text(
                "Your vote: ${nameById[it] ?: "Unknown"}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
        } ?: run {
            val targets = state.voterTargets.map { PartyPerson(it, nameById[it] ?: "Unknown") }
            PartyPicker("Vote target", targets, target, enabled = !actions.busy) { target = it }
            Button(onClick = {
                target?.let { next ->
                    actions.run("Vote submitted.") {
                        PartyWriter.submitVote(actions.client, actions.viewerId, next, actions.retryUi)
                    }
                }
            }, enabled = !actions.busy && target != null) {
                Text("Vote")
            }
        }
        // The count is measured against every participant, not just the vote targets.
        Text("Votes submitted: ${state.votesCount} / ${state.participants.size}", style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun PartyCard(title: String, color: Color, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(color = color, shape = RoundedCornerShape(28.dp), modifier = modifier.fillMaxWidth()) {
        // The title is always the first child, placed before the caller's content.
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
            content()
        })
    }
}

@Composable
fun PartyBanner(text: String, urgent: Boolean) {
    Surface(
        color = if (urgent) Color(0xFFFF6F91) else MaterialTheme.colorScheme.secondaryContainer,
        shape = RoundedCornerShape(18.dp),
    ) {
        // White text is used on both the urgent and the normal background.
        Text(text, modifier = Modifier.padding(12.dp), color = Color.White, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun PartyPicker(label: String, options: List<PartyPerson>, selected: Int?, enabled: Boolean, onSelect: (Int) -> Unit) {
    // Keyed on the options, so a list that is not equal to the previous one closes an open menu.
    var expanded by remember(options) { mutableStateOf(false) }
    // Shows "Select" when nothing is picked or the id is no longer among the options.
    val selectedLabel = options.firstOrNull { it.id == selected }?.name ?: "Select"
    Box {
        OutlinedButton(onClick = { expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text("$label: $selectedLabel")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.name) }, onClick = {
                    onSelect(option.id)
                    expanded = false
                })
            }
        }
    }
}

@Composable
private fun PartyRecipePicker(options: List<PartyRecipeOption>, selected: Int?, enabled: Boolean, onSelect: (Int) -> Unit) {
    // Keyed on the options, so an inventory that is not equal to the previous one closes an open
    // menu.
    var expanded by remember(options) { mutableStateOf(false) }
    // The placeholder also shows when the picked id is absent from the current inventory, while
    // the pick itself stays set.
    val selectedLabel = options.firstOrNull { it.recipe_id == selected }?.name ?: "Choose from host inventory"
    Box {
        OutlinedButton(onClick = { expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(selectedLabel)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.name) }, onClick = {
                    onSelect(option.recipe_id)
                    expanded = false
                })
            }
        }
    }
}
