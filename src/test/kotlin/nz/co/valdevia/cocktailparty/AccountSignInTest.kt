/*
 * Runs Robolectric UI tests of signing in, registering, recovering a password and logging out
 * against StubServer. Small helpers find text fields and buttons by label, and lastLink pulls a
 * link out of the mail that StubServer records, so verification and reset links come from the
 * server's own messages. Each test checks the visible messages and the api client's token and
 * email state.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.StubServer

/** Jobs 2-5: log in, register, forgot password, log out. */
@RunWith(AndroidJUnit4::class)
class AccountSignInTest : AppTest() {
    /**
     * Matches an editable node whose text includes the label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun type(label: String, text: String) = field(label).performScrollTo().performTextReplacement(text)
    private fun press(label: String) = compose.onNode(hasClickAction() and hasText(label)).performScrollTo().performClick()
    private fun go(text: String) = waitFor(text).performScrollTo().performClick()
    /**
     * Takes the most recent mail whose text contains the subject and returns everything after
     * "Link: "; if no mail matches, last throws.
     */
    private fun lastLink(subject: String) = StubServer.mail.last { "Subject: $subject" in it }.substringAfter("Link: ")

    private fun logIn(email: String, password: String) {
        waitFor("Forgot password?")
        type("Email", email)
        type("Password", password)
        press("Log in")
    }

    /**
     * The home screen counts as shown once both the Recipes and More labels appear.
     */
    private fun waitForHome() = listOf("Recipes", "More").forEach { waitFor(it) }

    @Test
    fun wrongPasswordShowsErrorThenLogsIn() {
        launch()
        logIn("user@cocktailparty.test", "nope")
        waitFor("Invalid email or password.")
        waitFor("Forgot password?")
        // A rejected login must leave the client without a token.
        assertNull(api.token)
        type("Password", "user123")
        press("Log in")
        waitForHome()
        // After success the client records the signed-in email.
        assertEquals("user@cocktailparty.test", api.email)
    }

    @Test
    fun registerVerifyThenLogIn() {
        launch()
        go("Create an account")
        waitFor("Confirm password")
        type("Email", "new@cocktailparty.test")
        type("Password", "secret1")
        // A deliberately different confirmation exercises the mismatch message before a successful
        // retry.
        type("Confirm password", "secret2")
        press("Create account")
        waitFor("Passwords do not match.")
        type("Confirm password", "secret1")
        press("Create account")
        waitFor("Account created. Check your email to verify, then log in.")
        // Opening the verification link over plain HTTP must return status 200, which marks the
        // account verified before logging in.
        val verify = URL(lastLink("Verify your email")).openConnection() as HttpURLConnection
        assertEquals(200, verify.responseCode)
        go("Go to log in")
        logIn("new@cocktailparty.test", "secret1")
        waitForHome()
    }

    @Test
    fun forgotPasswordResetAndResendVerification() {
        // An unverified account for the resend, registered through the app's own form post.
        runBlocking { api.postForm("/api/auth/register", mapOf("email" to "late@cocktailparty.test", "password" to "secret1", "confirmPassword" to "secret1")) }
        launch()
        go("Forgot password?")
        type("Email", "user@cocktailparty.test")
        press("Send reset email")
        waitFor("a reset link has been sent", substring = true)
        // The pasted link is cut down to its token; a bare token passes as it is.
        assertEquals("abc", extractResetToken("  abc "))
        // The full link is pasted rather than the token alone.
        type("Reset link or token", lastLink("Reset your password"))
        type("New password", "newpass1")
        type("Confirm new password", "newpass2")
        press("Reset password")
        waitFor("Passwords do not match.")
        type("Confirm new password", "newpass1")
        press("Reset password")
        waitFor("Password updated. You can now log in.")

        // The mail count is recorded so that exactly one new mail is expected from the resend.
        val sent = StubServer.mail.size
        type("Email", "late@cocktailparty.test")
        press("Resend verification email")
        waitFor("If that account needs verification, a new email has been sent.")
        assertTrue(StubServer.mail.drop(sent).single().startsWith("To: late@cocktailparty.test  Subject: Verify your email"))

        // The back button now reads "Log in now" because the reset succeeded.
        press("Log in now")
        logIn("user@cocktailparty.test", "user123")
        // The old password must now be rejected.
        waitFor("Invalid email or password.")
        type("Password", "newpass1")
        press("Log in")
        waitForHome()
    }

    @Test
    fun logOutFromTopBarAndFromMore() {
        signIn("user@cocktailparty.test", "user123")
        launch()
        // The first logout uses the top bar button; the second uses Sign out under More, and both
        // must clear the token.
        tap("Log out")
        waitFor("Forgot password?")
        assertNull(api.token)
        logIn("user@cocktailparty.test", "user123")
        tap("More")
        go("Sign out")
        waitFor("Forgot password?")
        assertNull(api.token)
    }
}
