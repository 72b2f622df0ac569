/*
 * Exercises the Cabinet tab, the scan dialog and the shopping list as the user account, whose
 * seeded cabinet totals 7 bottles. openCabinet signs in before launch and waits for that total, so
 * later steps act on a loaded list; search narrows the list by replacing the search text, and gone
 * waits for rows to disappear. Count changes on screen stay local until Save, which the tests
 * check by reading the server's inventory through count. One test holds StubServer's monitor from
 * another thread to keep a save pending; another sets the ShadowGmsBarcodeScanning property to
 * decide what a camera scan returns.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import stubs.device.ShadowGmsBarcodeScanning
import stubs.server.StubServer
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Jobs 9-11: the cabinet tab, scan to adjust, and the shopping list (user@ has 7 bottles; Negroni is a favourite). */
@RunWith(AndroidJUnit4::class)
class CabinetTest : AppTest() {
    private fun openCabinet() {
        signIn("user@cocktailparty.test", "user123")
        launch()
        tap("Cabinet")
        waitFor("7 bottles")
    }

    /**
     * Matches the exact label text, not a substring; onNode fails unless exactly one editable node
     * matches.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Replacement, not input, so each search discards the previous text.
     */
    private fun search(text: String) = field("Search ingredients").performTextReplacement(text)

    private fun gone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Reads the inventory from the server on every call; first throws if the ingredient is not
     * listed.
     */
    private fun count(ingredient: String) = runBlocking { api.inventory() }.first { it.ingredient == ingredient }

    /** Taps a control inside the scan dialog, scrolling its column first (the screen is small). */
    private fun dialogTap(text: String) = waitFor(text).performScrollTo().performClick()

    @Test
    fun cabinetLoadsWithGlobalNoteSearchAndStockFilters() {
        openCabinet()
        search("lime")
        tap("Lime juice")
        waitFor("Note: Use fresh juice; bottled tastes flat.")
        waitFor("Squeeze fresh")
        search("gin")
        waitFor("Gin")
        gone("Lime juice")
        search("ca") // Campari (1) and Orange curacao (0)
        // In stock hides the zero-count row and Empty hides the stocked one; All shows both, and
        // the total stays 7 because the filters only change which rows are listed.
        tap("In stock")
        waitFor("Campari")
        gone("Orange curacao")
        tap("Empty")
        waitFor("Orange curacao")
        gone("Campari")
        tap("All")
        waitFor("Campari")
        waitFor("Orange curacao")
        waitFor("7 bottles")
    }

    @Test
    fun countsAndNoteChangeTotalSaveAndClearShelf() {
        openCabinet()
        search("tequ")
        // Tequila starts at 1 of the 7 bottles: + makes 2 (8 bottles), and two presses of - make 0
        // (6 bottles).
        tap("+")
        waitFor("8 bottles")
        tap("-")
        tap("-")
        waitFor("6 bottles")
        tap("-") // already 0: stays 0
        tap("+")
        tap("+")
        waitFor("8 bottles")
        // Set to zero takes Tequila from 2 back to 0 (6 bottles); the next + leaves 1, the count
        // saved with the note below.
        compose.onNodeWithContentDescription("Set to zero").performClick()
        waitFor("6 bottles")
        tap("+")
        tap("Tequila")
        field("Personal note").performTextReplacement("Top shelf")
        tap("Save")
        waitFor("Inventory updated.")
        waitFor("Saved")
        // After Save the button reads Saved, and the server holds count 1 with the note.
        assertEquals(InventoryItem("Tequila", 1, "Top shelf"), count("Tequila"))

        tap("Clear shelf")
        tap("Cancel")
        // Cancel leaves the shelf untouched, so the total is back to the saved 7.
        waitFor("7 bottles")
        tap("Clear shelf")
        waitFor("Empty the whole shelf?", substring = true)
        tap("Clear")
        waitFor("Shelf cleared.")
        waitFor("0 bottles")
        assertEquals(0, runBlocking { api.inventory() }.sumOf { it.count })
        // Clearing the shelf zeroes every count but keeps the personal notes.
        assertEquals("Top shelf", count("Tequila").personalNote)
    }

    @Test
    fun anEditMadeWhileSavingStaysUnsaved() {
        openCabinet()
        search("tequ")
        tap("+")
        waitFor("8 bottles")
        // held signals that the thread owns StubServer's lock before Save is tapped; release lets
        // it go.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The stand-in serves one request at a time under its own lock: holding it keeps the save in flight.
        thread { synchronized(StubServer) { held.countDown(); release.await() } }
        held.await()
        try {
            tap("Save")
            tap("+")
            waitFor("9 bottles")
        } finally {
            // Released in finally so the lock is freed even if a wait fails, since otherwise every
            // later request would block.
            release.countDown()
        }
        // The server stores the count as it was when Save was tapped, 2, while the screen shows 9
        // bottles; the button stays Save, not Saved, because the later + is still unsaved.
        waitFor("Inventory updated.")
        waitFor("Save")
        compose.onNodeWithText("Saved").assertDoesNotExist()
        assertEquals(2, count("Tequila").count)
    }

    @Test
    fun scanTypedBarcodesAddRemoveAndMapUnknown() {
        openCabinet()
        search("gin") // only Gin stays on the list behind the dialog
        compose.onNodeWithContentDescription("Scan to adjust").performClick()
        field("Barcode").performTextInput("93000")
        // Look up stays disabled for the first five digits and is enabled once the rest of the
        // code is appended.
        compose.onNodeWithText("Look up").assertIsNotEnabled()
        field("Barcode").performTextInput("00000017")
        compose.onNodeWithText("Look up").assertIsEnabled()
        dialogTap("Look up")
        waitFor("+1 Gin")
        // Remove switches the next lookup to subtract a bottle, and Add switches it back.
        dialogTap("Remove")
        dialogTap("Look up")
        waitFor("-1 Gin")
        dialogTap("Add")

        field("Barcode").performTextReplacement("ABC-123 456")
        // The field drops the hyphen and the space, so ABC-123 456 is shown as ABC123456.
        waitFor("ABC123456")
        dialogTap("Look up")
        waitFor("Unknown barcode", substring = true)
        // For an unknown code, picking a bottle from the search maps the code to it and adds one
        // at once.
        field("Find bottle").performTextInput("bourb")
        dialogTap("Bourbon")
        waitFor("+1 Bourbon")
        dialogTap("Remove") // the code is now mapped: the next lookups match straight away
        dialogTap("Look up")
        waitFor("-1 Bourbon")
        dialogTap("Add")
        dialogTap("Look up")
        waitFor("+1 Bourbon")
        compose.onNodeWithText("Done").performClick()
        // Gin nets +1 then -1 and Bourbon nets +1, -1, +1, so the total moves from 7 to 8.
        waitFor("8 bottles")
        assertEquals(0, count("Bourbon").count) // not saved yet
    }

    @Test
    fun cameraScanFillsTheCodeOrShowsTheFailure() {
        openCabinet()
        compose.onNodeWithContentDescription("Scan to adjust").performClick()
        dialogTap("Scan with camera")
        // With the property unset, the camera scan fails and asks for the code to be typed.
        waitFor("Camera scan failed. Type the barcode instead.")
        System.setProperty(ShadowGmsBarcodeScanning.BARCODE_PROPERTY, "9300000000017")
        try {
            dialogTap("Scan with camera")
            waitFor("Scanned 9300000000017. Tap Look up.")
            waitFor("9300000000017")
            dialogTap("Look up")
            waitFor("+1 Gin")
        } finally {
            // Cleared in finally so later tests get the failing scan again.
            System.clearProperty(ShadowGmsBarcodeScanning.BARCODE_PROPERTY)
        }
    }

    @Test
    fun shoppingListIsFavouritesMinusCabinetAndTappingBuysIt() {
        signIn("user@cocktailparty.test", "user123")
        launch()
        tap("More")
        tap("Shopping list")
        // The user has one favourite; the list holds the ingredients it needs that the cabinet
        // lacks, so stocked Campari is left out.
        waitFor("1 favourite recipes · metric units")
        waitFor("Sweet vermouth")
        waitFor("Negroni 30 ml")
        compose.onNodeWithText("Campari").assertDoesNotExist()
        tap("By recipe")
        // By recipe groups the same gaps under each favourite, with the missing ingredients listed
        // together.
        waitFor("Negroni (2 missing)")
        waitFor("Gin, Sweet vermouth")
        tap("By ingredient")
        // Tapping a listed ingredient buys it: the server's Gin count becomes 1 and Negroni drops
        // to 1 missing.
        tap("Gin")
        waitFor("Gin removed from the list.")
        gone("Gin")
        assertEquals(1, count("Gin").count)
        tap("By recipe")
        waitFor("Negroni (1 missing)")
    }

    @Test
    fun shoppingListWithoutFavouritesAsksForSome() {
        signIn("guest@cocktailparty.test", "guest123")
        launch()
        tap("More")
        tap("Shopping list")
        // The guest account has no favourites, so the list shows a prompt instead of items.
        waitFor("Favourite some recipes to build your shopping list.")
    }
}
