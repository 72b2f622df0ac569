package nz.co.valdevia.cocktailparty

import androidx.compose.runtime.MutableState

// Creates a new recipe when none is selected, otherwise updates the selected one.
internal suspend fun saveRecipe(
  api: ApiClient,
    fields: Map<String, String>,
  selectedRecipeId: MutableState<Int?>,
): String {
    // Updates add the selected id as recipeId, replacing any recipeId already present in fields.
    return (if (selectedRecipeId.value == null) api.adminCreateRecipe(fields) else
      api.adminUpdateRecipe(fields + ("recipeId" to selectedRecipeId.value.toString()))).formMessage()
}
