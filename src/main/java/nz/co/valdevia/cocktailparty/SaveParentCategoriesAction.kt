/*
 * Saves the chosen parent categories for the selected ingredient and returns a status message. It
 * is a suspend () -> String object, so it can be passed wherever such an action is expected.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

internal class SaveParentCategoriesAction(private val api: ApiClient,
                                         private val selectedIngredient: MutableState<String>,
                                         private val selectedParents: MutableState<Set<String>>): suspend () -> String {
    override suspend fun invoke(): String {
        // Both states are read when the action runs, not when it is built.
        api.adminSaveIngredientParents(selectedIngredient.value, selectedParents.value.toList())
        return "Parent categories saved."
    }
}
