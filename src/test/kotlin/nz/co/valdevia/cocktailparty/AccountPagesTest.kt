/*
 * Runs Robolectric UI tests of the account screens and the update flow against StubServer, using
 * the AppTest helpers signIn, launch, tap, waitFor, compose, api and context. Each test signs in
 * directly through api, starts the app, drives the Compose tree by label, then checks the result
 * either on screen or by calling api or reading StubServer state. Intents started by the app are
 * read from the Robolectric application shadow, one at a time, through nextIntent. Some tests
 * change StubServer fields such as the release version before acting.
 */
package nz.co.valdevia.cocktailparty

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import stubs.server.userByEmail

/** Jobs 15-20: the account pages under More, and the app update check. */
@RunWith(AndroidJUnit4::class)
class AccountPagesTest : AppTest() {
    /**
     * Every test except the admin part of the feedback test signs in as this account.
     */
    private val user = "user@cocktailparty.test"
    /**
     * A node is found by having a set-text action and the label text, then scrolled into view
     * before its text is replaced.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    /**
     * Requiring a click action keeps the lookup off plain headings with the same text, such as the
     * "Change password" title.
     */
    private fun press(label: String) = compose.onNode(hasClickAction() and hasText(label)).performScrollTo().performClick()
    /**
     * Waits until the text appears, then scrolls to it and clicks it.
     */
    private fun go(text: String) = waitFor(text).performScrollTo().performClick()

    /** Signs in as user@, starts the app and opens a More entry. */
    private fun openMore(entry: String) {
        signIn(user, "user123")
        launch()
        tap("More")
        go(entry)
    }

    /** The next activity the app started, waiting for it (requests run on real threads). */
    private fun nextIntent(): Intent {
        // The shadow of the application records activities the app starts.
        val app = shadowOf(context as Application)
        var intent: Intent? = null
        // nextStartedActivity consumes the intent it returns, so each call yields the next one;
        // the wait gives up after 15 000 ms.
        compose.waitUntil(15_000) { intent = app.nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun dashboardShowsAccount() {
        signIn(user, "user123")
        // Only the city is saved, so one of five tracked fields is filled and the dashboard shows
        // 1 / 5 = 20%.
        runBlocking { api.accountSaveProfile(mapOf("city" to "Wellington")) }
        launch()
        tap("More")
        go("Dashboard")
        waitFor(user)
        listOf("Role: User", "Premium: No", "Can host a party: No", "Host Pass credits: 0", "Hosted party: None",
            "Joined party: None", "1 of 5 fields (20%)").forEach { waitFor(it) }
    }

    @Test
    fun profileSavesDetailsUnitsAndPassword() {
        // Starting from metric, the test then switches the unit to imperial and changes both the
        // name and the password.
        openMore("Profile")
        waitFor("Change password")
        type("Full name", "Una User")
        press("Imperial")
        type("Current password", "wrong1")
        type("New password", "newpass1")
        type("Confirm new password", "newpass1")
        press("Save profile")
        // The failed save keeps the new and confirm password fields, so only the current password
        // is retyped next.
        waitFor("Current password is incorrect.")
        type("Current password", "user123")
        press("Save profile")
        waitFor("Profile and password updated.")
        // The unit is checked on the server through api, not on screen.
        runBlocking { assertEquals("imperial", api.accountProfile().measurementUnit) }
        compose.onNodeWithContentDescription("Back").performClick()
        tap("Recipes")
        waitFor("Search recipes…")
        compose.onNode(hasSetTextAction()).performTextReplacement("Marg")
        tap("Margarita")
        // The recipe quantity is shown in ounces, which proves the imperial setting took effect in
        // the recipe view.
        waitFor("1.75 oz", substring = true)
        // Logging in with the new password proves the password change was saved, and the profile
        // read afterwards checks the name.
        runBlocking { api.login(user, "newpass1") }
        runBlocking { assertEquals("Una User", api.accountProfile().fullName) }
    }

    @Test
    fun feedbackReachesTheAdmin() {
        openMore("Feedback")
        // Sending with an empty message must be refused before anything is posted.
        press("Send")
        waitFor("Please enter a message.")
        type("Message", "More tiki recipes please")
        press("Send")
        waitFor("Thanks for your feedback.")
        signIn("admin@cocktailparty.test", "admin123")
        // The test signs in as admin before reading feedback, and expects the newest message at
        // index 0.
        val first = runBlocking { api.adminData("feedback") }.getJSONArray("feedbackMessages").getJSONObject(0)
        assertEquals("More tiki recipes please", first.getString("message"))
        assertEquals(user, first.getString("userEmail"))
    }

    @Test
    fun aboutShowsNameAndVersion() {
        openMore("About")
        listOf("Cocktail Party", "Version 1.10", "Brought to you by").forEach { waitFor(it) }
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Dashboard")
    }

    @Test
    fun billingOpensCheckoutAndRefreshes() {
        openMore("Billing & plans")
        waitFor("Free")
        // The expected checkout URL is built from the same base URL property the app is run
        // against.
        val base = System.getProperty("cocktailparty.baseUrl")
        mapOf("Buy Host Pass" to "host_pass", "Premium Monthly" to "premium_monthly", "Premium Yearly" to "premium_yearly")
            .forEach { (button, product) ->
                press(button)
                // Each button must start exactly one ACTION_VIEW intent aimed at its product's
                // checkout URL.
                val intent = nextIntent()
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("$base/billing/checkout?product=$product", intent.dataString)
            }
        press("Refresh status")
        waitFor("Host Pass credits: 0")
        waitFor("Free")
        // Credits granted elsewhere (as an admin would) show after Refresh status.
        synchronized(StubServer) { userByEmail(user)!!.put("hostPassCredits", 2) }
        press("Refresh status")
        waitFor("Host Pass credits: 2")
    }

    @Test
    fun checkForUpdatesUpToDateThenErrorAndRetry() {
        openMore("Check for updates")
        waitFor("You're up to date")
        waitFor("The latest version is 1.10.", substring = true)
        tap("OK")
        // A version code of 0 makes the update information invalid, which drives the error state.
        StubServer.releaseVersionCode = 0
        go("Check for updates")
        waitFor("Unable to check")
        waitFor("The app update information is invalid.")
        // Raising the code and name before Retry makes the same dialog report an available update.
        StubServer.releaseVersionCode = 12
        StubServer.releaseVersionName = "1.11"
        tap("Retry")
        waitFor("Cocktail Party 1.11 is available.", substring = true)
    }

    @Test
    fun upgradeAsksForPermissionThenInstalls() {
        StubServer.releaseVersionCode = 12
        StubServer.releaseVersionName = "1.11"
        signIn(user, "user123")
        launch()
        waitFor("Update available")
        val packages = shadowOf(context.packageManager)
        // With installs not allowed, Upgrade must first open the unknown-sources settings page for
        // this package.
        packages.setCanRequestPackageInstalls(false)
        tap("Upgrade")
        val settings = nextIntent()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${context.packageName}", settings.dataString)
        waitFor("Allow this app to install updates", substring = true)

        // Once installs are allowed, the same button must hand the downloaded file to the
        // installer through the file provider with read permission.
        packages.setCanRequestPackageInstalls(true)
        tap("Upgrade")
        val install = nextIntent()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://${context.packageName}.fileprovider/updates/cocktailparty.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached file must start with "PK", the ZIP signature an APK carries.
        val apk = File(context.cacheDir, "updates/cocktailparty.apk").readBytes()
        assertEquals("PK", String(apk, 0, 2))
    }
}
