/*
 * Drives the signed-in app through Compose UI tests on Robolectric to check the recipes list and
 * its filter chips, the recipe detail (cabinet matches, unit switching, favourite and unsaved
 * versus saved private note) and the custom-recipe flows. Each test signs in through AppTest
 * before launch(), so the app opens on a saved session. The small helpers below wrap the usual
 * waits and clicks on text, chips, text fields and dialog buttons. Some steps step past the UI and
 * call `api` in runBlocking, either to set up server state the screen should then show or to
 * confirm that a UI action reached the server. Each chip is clicked a second time after its
 * checks, so the next check starts from the list without it.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 6-8: the recipes list and its filters, the recipe detail, and My custom recipes (user@: Tequila, Cointreau
 *  (a Triple sec), Lime juice, Salt, White rum, Campari in the cabinet; Negroni a favourite).
 *  The list tests use a tall screen, so the whole recipes list is laid out (a lazy list composes only what is in view);
 *  the dialog tests keep the default one (a size qualifier freezes a text field in a Dialog: robolectric#8460). */
@RunWith(AndroidJUnit4::class)
class RecipesTest : AppTest() {
    /**
     * Waits up to 15 s until no node has exactly this text. onAllNodesWithText matches whole
     * strings by default, so gone("Margarita") is not held up by "Classic Margarita". It passes
     * only once the row has left the tree, which is why filter checks pair it with waitFor.
     */
    private fun gone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * onNodeWithText fails when the label matches no node or more than one, so each chip label
     * must be unique on screen. Scrolling first lets a chip outside the visible area still be
     * clicked.
     */
    private fun chip(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches an editable node whose text contains the label as a substring. For example,
     * field("Name") finds the Name field of the dialog, and the field's content counts too.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * Limits the match to nodes inside a dialog, so a button of the same label on the screen
     * behind does not make it ambiguous. For example, the list's "Delete" and the dialog's
     * "Delete" at the end of createEditDeleteCustomRecipe.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Signing in has to come before launch() so the activity starts with a saved session rather
     * than on the login screen.
     */
    private fun start() {
        signIn("user@cocktailparty.test", "user123")
        launch()
    }

    @Test
    @Config(qualifiers = "w360dp-h1100dp")
    fun listSearchFiltersAndOpen() {
        start()
        waitFor("Classic Margarita")
        // onNode needs exactly one match, which holds only while the search box is the sole text
        // field on screen.
        compose.onNode(hasSetTextAction()).performTextInput("tonic") // the search field
        // "tonic" must drop Daiquiri and keep Gin and Tonic.
        gone("Daiquiri"); waitFor("Gin and Tonic")
        // Clearing the search restores the full list before the chip checks start.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        chip("Highballs")
        gone("Classic Margarita"); waitFor("Mojito")
        chip("Highballs")
        chip("Ready now") // every ingredient in the cabinet (Triple sec through Cointreau)
        // Both Classic Margarita and Margarita are expected to qualify, since Cointreau counts for
        // Triple sec.
        gone("Mojito"); gone("Daiquiri"); waitFor("Classic Margarita"); waitFor("Margarita")
        chip("The lazy way") // missing at most one
        waitFor("Daiquiri")
        chip("The lazy way")
        chip("★ Favourites")
        waitFor("Negroni"); gone("Margarita")
        chip("★ Favourites")
        chip("Custom")
        // The user has no custom recipes at this point, so the Custom filter leaves the list
        // empty.
        waitFor("No recipes found.")
        chip("Custom")
        waitFor("Daiquiri")
        tap("Daiquiri")
        waitFor("Shake hard with ice and double strain into a coupe.")
    }

    @Test
    @Config(qualifiers = "w360dp-h1100dp")
    fun detailMatchesUnitsFavouriteAndPrivateNote() {
        start()
        // Filtering first narrows the list, so the Margarita row is in the tree to tap.
        chip("Ready now")
        gone("Daiquiri"); waitFor("Margarita")
        tap("Margarita")
        // Each cabinet match names the bottle that covers the ingredient; for Triple sec that is
        // Cointreau.
        waitFor("In your cabinet via: Cointreau")
        waitFor("In your cabinet via: Tequila")
        waitFor("Note: Use fresh juice; bottled tastes flat.")
        waitFor("My note: Squeeze fresh")
        waitFor("25 ml")
        compose.onAllNodesWithContentDescription("Edit recipe").assertCountEquals(0) // master recipe
        // The note is typed but not saved here, so the later unit switches test that a reload does
        // not drop it.
        field("Note").performScrollTo().performTextInput("Use reposado")
        chip("Imperial")
        // The same recipe lines must now read in ounces, and Salt in pinches.
        waitFor("0.75 oz"); waitFor("1.75 oz"); waitFor("1 pinch")
        chip("Metric")
        waitFor("25 ml")
        waitFor("Use reposado") // reloads keep the unsaved note

        compose.onNodeWithContentDescription("Toggle favourite").performClick()
        // Polls the server rather than the screen. runBlocking is needed because the waitUntil
        // condition is not a suspending lambda.
        compose.waitUntil(15_000) { runBlocking { api.accountRecipeFull(1, null).isFavourite } }
        chip("Save note")
        waitFor("Note saved")

        // After going back, Favourites should list Margarita beside Negroni, and reopening it
        // should show the saved note from the server.
        compose.onNodeWithContentDescription("Back").performClick()
        chip("★ Favourites")
        waitFor("Negroni"); waitFor("Margarita")
        tap("Margarita")
        waitFor("Use reposado")
    }

    @Test
    fun createEditDeleteCustomRecipe() {
        start()
        tap("More"); tap("My custom recipes")
        waitFor("You have no custom recipes yet. Tap + to create one.")
        compose.onNodeWithContentDescription("New custom recipe").performClick()
        // Ingredients go one per line as "name | quantity". The name is left empty on purpose so
        // the first Save shows the validation message.
        field("Ingredients").performTextInput("Tequila | 50 ml\nGrapefruit soda | 100 ml")
        dialogButton("Save")
        waitFor("Please enter a recipe name.")
        field("Name").performTextInput("Paloma Twist")
        field("Category").performTextInput("House")
        dialogButton("Save")
        waitFor("Custom recipe created.")
        waitFor("Paloma Twist")

        // The new recipe must also show in the main Recipes list under the Custom chip.
        tap("Recipes")
        chip("Custom")
        gone("Daiquiri"); waitFor("Paloma Twist")

        tap("More"); tap("My custom recipes")
        tap("Edit")
        field("Name").performTextReplacement("Paloma Deluxe")
        dialogButton("Save")
        waitFor("Custom recipe updated.")
        waitFor("Paloma Deluxe")

        tap("Delete")
        // The confirm dialog names the recipe as "category — name".
        waitFor("House — Paloma Deluxe")
        // Cancel must close the dialog without deleting, so Delete is tapped again below.
        dialogButton("Cancel")
        gone("Delete custom recipe?")
        tap("Delete")
        dialogButton("Delete")
        waitFor("Custom recipe deleted.")
        waitFor("You have no custom recipes yet. Tap + to create one.")
        // Checks through the API that the delete reached the server, not just the screen.
        assertEquals(0, runBlocking { api.accountCustomRecipes() }.size)
    }

    @Test
    fun openCustomRecipeAndEditFromDetail() {
        signIn("user@cocktailparty.test", "user123")
        // Created through the API before launch(), so the recipe is already there on the app's
        // first load.
        runBlocking { api.accountSaveCustomRecipe(null, "Spicy Paloma", "House", "/img/paloma.png", "Build over ice.", "Tequila | 50 ml\nChilli | 1 slice") }
        launch()
        tap("More"); tap("My custom recipes")
        tap("Spicy Paloma")
        // A custom recipe's detail shows its category with "· Custom".
        waitFor("House · Custom")
        waitFor("In your cabinet via: Tequila")
        compose.onNodeWithContentDescription("Spicy Paloma").assertExists() // the image
        compose.onNodeWithContentDescription("Edit recipe").performClick()
        waitFor("Edit custom recipe")
        field("Name").performTextReplacement("Smoky Paloma")
        dialogButton("Save")
        gone("Edit custom recipe")
        waitFor("Smoky Paloma")
        // single() fails unless exactly one custom recipe exists, so the rename must update the
        // recipe rather than add one.
        val recipe = runBlocking { api.accountCustomRecipes() }.single()
        assertEquals("Smoky Paloma", recipe.name)
        runBlocking { api.accountDeleteCustomRecipe(recipe.id) } // gone meanwhile (e.g. from another device)
        // Editing a recipe that the server no longer has must show a not-found message instead of
        // opening the dialog.
        compose.onNodeWithContentDescription("Edit recipe").performClick()
        waitFor("Custom recipe not found.")
    }
}
