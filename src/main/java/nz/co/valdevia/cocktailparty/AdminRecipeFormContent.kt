/*
 * Renders the admin recipe form inside a column, with each input bound both ways to a MutableState
 * so typing writes the state and the field shows it again on recomposition. The heading and the
 * submit label switch between create and edit modes depending on whether selectedRecipeIdState
 * holds an id. Submit and delete each build an action and pass it to runAction,
 * together with the shared scope, loading, notice and refresh-key states. Delete first goes
 * through confirm.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope

/**
 * Takes all of its state as constructor fields and creates none itself, so every read and write in
 * the body goes to objects supplied by the caller.
 */
internal class AdminRecipeFormContent(
    private val nameState: MutableState<String>,
    private val categoryState: MutableState<String>,
    private val imageUrlState: MutableState<String>,
    private val methodState: MutableState<String>,
    private val ingredientsTextState: MutableState<String>,
    private val hiddenState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val refreshKeyState: MutableState<Int>,
    private val selectedRecipeIdState: MutableState<Int?>,
    private val api: ApiClient,
    private val loadingState: MutableState<Boolean>,
    private val noticeState: MutableState<String>,
    private val noticeIsErrorState: MutableState<Boolean>,
    private val confirmationTitleState: MutableState<String>,
    private val confirmationTextState: MutableState<String>,
    private val pendingConfirmationState: MutableState<(() -> Unit)?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Null means create mode and any id means edit mode; for example, id 7 gives the heading
        // "Edit recipe #7".
        val selectedRecipeId = selectedRecipeIdState.value
        Text(
            text = if (selectedRecipeId == null) "Create recipe" else "Edit recipe #$selectedRecipeId",
            fontWeight = FontWeight.Bold
        )
        AdminInput(nameState.value, { nameState.value = it }, "Name")
        AdminInput(categoryState.value, { categoryState.value = it }, "Category")
        AdminInput(imageUrlState.value, { imageUrlState.value = it }, "Image URL")
        AdminInput(methodState.value, { methodState.value = it }, "Method", singleLine = false)
        AdminInput(
            ingredientsTextState.value,
            { ingredientsTextState.value = it },
            "Ingredients (one per line: ingredient | quantity)",
            singleLine = false
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = hiddenState.value,
                onCheckedChange = { hiddenState.value = it }
            )
            Text("Hidden from users")
        }
        // The map values are read inside onClick, so they hold what is in the fields at click
        // time, not at composition time.
        SmallButton(
            text = if (selectedRecipeIdState.value != null) "Save changes" else "Create recipe",
            onClick = {
                val action = submitRecipeAction(
                    api,
                    mapOf(
                        "name" to nameState.value,
                        "category" to categoryState.value,
                        "imageUrl" to imageUrlState.value,
                        "method" to methodState.value,
                        "ingredientsText" to ingredientsTextState.value,
                        // Sent like an HTML form checkbox: "on" when checked, empty otherwise
                        "hidden" to if (hiddenState.value) "on" else ""
                    ),
                    selectedRecipeIdState
                )
                scope.runAction(loadingState, noticeState, noticeIsErrorState, refreshKeyState, action)
            }
        )
        // Delete appears only in edit mode, because there is no selected recipe to remove while
        // creating one.
        if (selectedRecipeIdState.value != null) {
            SmallOutlinedButton("Delete recipe", {
                // The prompt is also built at click time, so it names the current, possibly
                // edited, value of the name field rather than the name that was last saved.
                confirm(
                    confirmationTitleState,
                    confirmationTextState,
                    pendingConfirmationState,
                    "Delete recipe",
                    "Delete ${nameState.value}? This cannot be undone."
                ) {
                    // The state object itself is passed instead of its current value, so
                    // deleteRecipeAction receives selectedRecipeIdState rather than an id captured
                    // here.
                    scope.runAction(loadingState, noticeState, noticeIsErrorState, refreshKeyState, deleteRecipeAction(api, selectedRecipeIdState))
                }
            })
        }
    }
}
