/*
 * Checks the first screen by session: without signIn launch shows the login form, and with a saved
 * session the four home tabs appear.
 */
package nz.co.valdevia.cocktailparty

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {
    @Test
    fun signedOutShowsLogin() {
        launch()
        waitFor("Log in")
        waitFor("Email")
    }

    @Test
    fun savedSessionShowsHomeTabs() {
        signIn("user@cocktailparty.test", "user123")
        launch()
        listOf("Recipes", "Cabinet", "AI Party", "More").forEach { waitFor(it) }
    }
}
