/*
 * Drives each admin tool through the UI under Robolectric. Each test signs in through ApiClient,
 * launches MainActivity, opens More, then Admin, then one tool card picked by its description
 * text, and works its controls through Compose semantics. Results are checked twice: by waiting
 * for the notice the screen shows, and by calling ApiClient or reading StubServer's mail after
 * signing in again as the affected account. Every helper waits for its node first, because network
 * calls finish on real threads. Destructive actions pass through a dialog that confirmDialog
 * accepts, and the tests rely on the seeded data that AppTest restores before each test.
 */
package nz.co.valdevia.cocktailparty

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * AndroidJUnit4 runs these local tests on Robolectric, which the shadowOf calls in choose need.
 */
@RunWith(AndroidJUnit4::class)
class AdminTest : AppTest() {
    /** Signs in as the seeded admin and opens the admin tool with this description. */
    private fun openTool(description: String) {
        // Sign-in must come before launch: launch waits for the Recipes list only when ApiClient
        // already holds a token, so signing in afterwards would skip that wait.
        signIn("admin@cocktailparty.test", "admin123")
        launch()
        tap("More")
        click("Admin")
        // The tool cards sit in a scrolling list, so the matched card is scrolled into view before
        // the click.
        waitFor(description).performScrollTo().performClick()
    }

    /**
     * index picks among nodes sharing the same text; waitFor only proves one exists, so an index
     * past the real count fails the test.
     */
    private fun click(text: String, index: Int = 0) {
        waitFor(text)
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
    }

    private fun type(label: String, text: String) {
        waitFor(label, substring = true)
        // Matches the one editable node whose text contains the label and replaces its whole
        // content, so typing a new value into the same field starts fresh; onNode fails if no
        // field, or more than one field, matches.
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(text)
    }

    /**
     * Waits up to 15 seconds for no node to carry the text; on timeout waitUntil throws and the
     * test fails.
     */
    private fun gone(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty()
    }

    private fun confirmDialog(notice: String) {
        // Accepts the confirmation dialog, then matches the notice by substring so only its
        // opening words need to be given.
        tap("Confirm")
        waitFor(notice, substring = true)
    }

    @Test
    fun moreShowsAdminOnlyToAnAdmin() {
        signIn("user@cocktailparty.test", "user123")
        launch()
        tap("More")
        // Waiting for Sign out proves the More screen has rendered, so the empty check for Admin
        // cannot pass on a screen that is still loading.
        waitFor("Sign out")
        assertTrue(compose.onAllNodesWithText("Admin").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun roleChangeMakesTheUserPremium() {
        openTool("Roles, access, host passes and verification")
        type("Search users by email", "user@")
        // The search filters the user list; waiting for the other account's row to disappear
        // leaves one premium button, so click's index 0 hits the right row.
        gone("guest@cocktailparty.test")
        click("premium")
        waitFor("Role updated.")
        waitFor("Role: premium", substring = true)
        // A fresh login reads the account back from the server, so isPremium reflects the role
        // saved by the tool.
        signIn("user@cocktailparty.test", "user123")
        assertTrue(api.isPremium)
    }

    @Test
    fun hostPassesLetTheUserHostAndBadCountsAreRefused() {
        openTool("Roles, access, host passes and verification")
        type("Search users by email", "user@")
        gone("guest@cocktailparty.test")
        // A negative count is refused with a message; the same field is then replaced with 1,
        // which is accepted.
        type("Host pass credits", "-1")
        click("Set host passes")
        waitFor("Enter a whole number", substring = true)
        type("Host pass credits", "1")
        click("Set host passes")
        waitFor("Host passes: 1", substring = true)
        signIn("user@cocktailparty.test", "user123")
        // A positive partyId from partyHost shows that the single host pass now lets this account
        // host.
        runBlocking { assertTrue(api.partyHost(PartyHouseRules()).partyId > 0) }
    }

    @Test
    fun disableEnableReverifyAndDeleteAfterConfirming() {
        openTool("Roles, access, host passes and verification")
        type("Search users by email", "guest@")
        gone("user@cocktailparty.test")
        click("Disable")
        waitFor("User disabled.")
        click("Enable")
        waitFor("User enabled.")
        click("Require re-verification")
        waitFor("Not verified", substring = true)
        // StubServer.mail holds sent messages as strings; one must name the guest account and
        // carry a verify-email link.
        assertTrue(StubServer.mail.any { it.contains("guest@cocktailparty.test") && it.contains("verify-email") })
        click("Delete user")
        // Cancelling the delete dialog must leave the user listed, which the next wait checks
        // before the real delete.
        tap("Cancel")
        waitFor("guest@cocktailparty.test")
        click("Delete user")
        confirmDialog("User deleted.")
        gone("guest@cocktailparty.test")
    }

    @Test
    fun recipesCreateEditAndDeleteAfterConfirming() {
        openTool("Create, edit and delete master recipes")
        type("Name", "Gin Sour")
        type("Category", "Sours")
        type("Method", "Shake with ice.")
        type("Ingredients", "Gin | 50 ml\nLemon juice | 25 ml")
        // Index 1 taps the second node whose text is exactly Create recipe.
        click("Create recipe", 1)
        waitFor("Recipe created.")
        type("Search recipes by name", "Gin Sour")
        // Search results are labelled as name, a dash, then category, so the renamed recipe is
        // looked for under the new label further down.
        click("Gin Sour - Sours")
        waitFor("Edit recipe #", substring = true)
        type("Name", "Gin Sour Deluxe")
        click("Save changes")
        waitFor("Gin Sour Deluxe - Sours")
        click("Delete recipe")
        confirmDialog("Recipe deleted.")
        gone("Gin Sour Deluxe - Sours")
        waitFor("Create recipe")
    }

    @Test
    fun webImportPreviewConfirmDuplicateAndCountLimits() {
        openTool("Preview and import cocktails by name")
        type("Cocktail name", "whiskey sour")
        click("Preview match")
        waitFor("Preview ready: Whiskey Sour")
        click("Confirm import")
        confirmDialog("Imported Whiskey Sour.")
        // The preview disappears once the import is done, which clears the screen for a second
        // preview of the same name.
        gone("Import preview")
        type("Cocktail name", "Whiskey Sour")
        click("Preview match")
        // Previewing a name that now exists reports the duplicate, and no Confirm import node may
        // be offered.
        waitFor("Already exists as Whiskey Sour", substring = true)
        assertTrue(compose.onAllNodesWithText("Confirm import").fetchSemanticsNodes().isEmpty())
        // Both 0 and 51 fall outside 1 to 50: each is refused with the range message and no
        // Confirm node appears, so nothing can be imported.
        for (count in listOf("0", "51")) {
            type("Additional recipe count", count)
            click("Import additional recipes")
            waitFor("Choose a number from 1 to 50.")
            assertTrue(compose.onAllNodesWithText("Confirm").fetchSemanticsNodes().isEmpty())
        }
        type("Additional recipe count", "2")
        click("Import additional recipes")
        // A count of 2 lies inside the range, so it reaches the confirmation dialog and imports
        // two recipes.
        confirmDialog("Imported 2 recipes")
    }

    @Test
    fun pendingCustomRecipeReviewCompareAndPromote() {
        signIn("user@cocktailparty.test", "user123")
        // Ingredients are one per line as name, bar, quantity; the review screen below shows them
        // as dash-separated lines such as Agave syrup and 15 ml.
        runBlocking { api.accountSaveCustomRecipe(null, "Tommy's Margarita", "Sours", "", "Shake hard.", "Tequila | 60 ml\nLime juice | 30 ml\nAgave syrup | 15 ml") }
        openTool("Review, compare and promote users' recipes")
        waitFor("Sours - By user@cocktailparty.test")
        click("Review details")
        waitFor("- Agave syrup - 15 ml")
        // The compare button pairs the pending recipe with a master recipe; the Salt line then
        // shown belongs to that master recipe.
        click("Compare name: Margarita")
        waitFor("Master recipe comparison")
        waitFor("- Salt - 1 pinch")
        click("Promote to master recipes")
        confirmDialog("Recipe promoted to master recipes.")
        waitFor("No custom recipes are waiting for review.")
    }

    @Test
    fun variantMergeThenDuplicateDelete() {
        openTool("Merge spellings of the same ingredient")
        click("Merge lime juice into Lime juice")
        // The notice counts the recipe ingredient rows rewritten from the lowercase spelling, here
        // 1.
        confirmDialog("Merged; 1 recipe rows updated.")
        waitFor("No ingredient variants found.")
        // Back returns to the admin tool list, so the next card opens without signing in or
        // launching again.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Delete duplicate master recipes").performScrollTo().performClick()
        waitFor("Similar recipe names")
        click("Delete Classic Margarita")
        confirmDialog("Deleted duplicate recipe Classic Margarita.")
        gone("Delete Classic Margarita")
    }

    @Test
    fun globalNoteSaveDeleteAndParentCategoriesFollowCabinet() {
        openTool("Global notes and parent categories")
        click("Lime juice")
        // Selecting an ingredient loads its existing global note before it is edited.
        waitFor("Use fresh juice; bottled tastes flat.")
        type("Shared note", "Roll the lime first.")
        click("Save note")
        waitFor("Global note saved.")
        click("Delete note")
        confirmDialog("Global ingredient note deleted.")
        click("Campari")
        waitFor("Parent categories: Campari")
        // Index 1 selects the second Sweet vermouth node, as the choice of parent category for
        // Campari.
        click("Sweet vermouth", 1)
        click("Save parent categories")
        waitFor("Parent categories saved.")
        signIn("user@cocktailparty.test", "user123")
        val negroni = runBlocking { api.accountRecipeFull(6, null) }
        // cabinetMatches maps a recipe ingredient to the cabinet bottles that satisfy it; after
        // the save, the user's Campari is expected to satisfy Sweet vermouth in recipe 6.
        assertEquals(listOf("Campari"), negroni.cabinetMatches["Sweet vermouth"])
        // The note deleted above must be gone from the user's view of global notes too.
        assertFalse(runBlocking { api.accountInventoryGlobalNotes() }.containsKey("Lime juice"))
    }

    @Test
    fun barcodeMappingsSaveEditDelete() {
        openTool("Map barcodes to ingredients")
        click("Edit mapping")
        type("Ingredient", "Tonic water")
        click("Save mapping")
        waitFor("Barcode mapping saved.")
        // Gin must vanish from the list once the mapping is re-pointed to Tonic water.
        gone("Gin")
        type("Barcode", "12345678")
        type("Ingredient", "Campari")
        click("Save mapping")
        // Waits until exactly two nodes carry the Campari text, rather than one, as the sign that
        // the new mapping has been listed.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Campari").fetchSemanticsNodes().size == 2 }
        // Index 0 deletes the first listed mapping, the edited one, whose barcode must then
        // disappear.
        click("Delete mapping")
        confirmDialog("Barcode mapping deleted.")
        gone("9300000000017")
        // Only the new mapping remains; barcode and ingredient are joined with a space so a single
        // equality checks both.
        val mappings = runBlocking { api.adminData("barcodes") }.getJSONArray("barcodeMappings")
        assertEquals("12345678 Campari", mappings.getJSONObject(0).let { it.getString("barcodeValue") + " " + it.getString("ingredient") })
        assertEquals(1, mappings.length())
    }

    @Test
    fun feedbackListedAndMarkedRead() {
        signIn("user@cocktailparty.test", "user123")
        runBlocking { api.accountSendFeedback("More tiki please") }
        openTool("Messages from users")
        waitFor("More tiki please")
        waitFor("user@cocktailparty.test")
        click("Mark as read")
        waitFor("Feedback marked as read.")
        waitFor("Read")
    }

    @Test
    fun metricDryRunChangesNothingThenApplyConverts() {
        openTool("Convert recipe quantities to metric")
        click("Run dry preview")
        waitFor("Old Fashioned: Bourbon 2 oz", substring = true)
        val before = runBlocking { api.adminData("recipes", mapOf("recipeId" to "7")) }
        // The dry preview must leave recipe 7 unchanged, so its ingredient text still holds 2 oz.
        assertTrue(before.getJSONObject("selectedRecipe").getString("ingredientsText").contains("2 oz"))
        click("Apply conversion")
        // The notice reports how many quantities were converted, here 2, after which no oz unit
        // may remain in recipe 7.
        confirmDialog("Converted 2 quantities to ml.")
        val after = runBlocking { api.adminData("recipes", mapOf("recipeId" to "7")) }
        assertFalse(after.getJSONObject("selectedRecipe").getString("ingredientsText").contains("oz"))
    }

    @Test
    fun backupsDownloadAndRestoreOnlyWithAChosenFile() {
        openTool("Download and restore backups")
        // Downloads land in a Downloads folder under the app's cache directory, where the files
        // are read back below.
        val folder = File(context.cacheDir, "Downloads")
        click("Download recipes backup")
        waitFor("Downloads/cocktailparty-backup.json", substring = true)
        click("Download recipes-only backup")
        waitFor("Downloads/cocktailparty-recipes-backup.json", substring = true)
        val database = File(folder, "cocktailparty-backup.json")
        val recipes = File(folder, "cocktailparty-recipes-backup.json")
        assertTrue(database.readText().contains("cocktailparty-database-backup"))
        assertTrue(recipes.readText().contains("Old Fashioned"))

        // Each restore button, pressed before a file is chosen, must be refused with a message and
        // show neither kind of confirmation.
        for (restore in listOf("Restore recipes", "Restore recipes-only backup")) {
            click(restore)
            waitFor("Choose a JSON backup file first.")
            assertTrue(compose.onAllNodesWithText("Confirm").fetchSemanticsNodes().isEmpty())
            assertTrue(compose.onAllNodesWithText("Confirm restore").fetchSemanticsNodes().isEmpty())
        }

        choose("Choose recipes backup JSON", database, "db.json")
        waitFor("Selected db.json", substring = true)
        click("Restore recipes")
        confirmDialog("Database restored.")
        choose("Choose recipes-only backup JSON", recipes, "recipes.json")
        waitFor("Selected recipes.json", substring = true)
        click("Restore recipes-only backup")
        // The recipes-only restore confirms with Confirm restore rather than Confirm, so
        // confirmDialog cannot be used here.
        click("Confirm restore")
        waitFor("Recipes restored. 8 recipes", substring = true)
    }

    /** Taps a choose button and answers the file picker with this file. */
    private fun choose(button: String, file: File, name: String) {
        // The click starts the picker activity for a result, which is answered below instead of by
        // a real picker.
        click(button)
        // The name is the last path segment, and the screen echoes it back as Selected followed by
        // the name.
        val uri = Uri.parse("content://admin.test/$name")
        // Registers the file's bytes with Robolectric's content resolver under this URI, before
        // the result is delivered, so that opening the URI yields the backup.
        shadowOf(context.contentResolver).registerInputStream(uri, file.inputStream())
        // scenario is set only by launch, which openTool calls, so choose must run after that.
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Takes the pending request the click started; if none was started this is null and
            // the next line throws.
            val started = shadow.nextStartedActivityForResult
            // Returns RESULT_OK with the URI as the intent data, as a picker would after the user
            // chose a file.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
