package nz.co.valdevia.cocktailparty

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubs.server.StubServer

/**
 * Base of the job tests: points the app at the backend stand-in (started once, in-process, on a free port),
 * resets the stand-in's data before each test, and launches MainActivity as a user would.
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    var scenario: ActivityScenario<MainActivity>? = null
        private set

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val api: ApiClient get() = ApiClient(context)

    @Before
    fun startBackend() {
        System.setProperty("cocktailparty.baseUrl", StubServer.start())
        StubServer.reset()
        AppUpdates.available = null
        AppUpdates.upToDate = null
        AppUpdates.checkError = null
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    /** Signs in through the app's own ApiClient (the token lands in its preferences), as a saved session. */
    fun signIn(email: String, password: String) = runBlocking { api.login(email, password) }

    fun launch(): ComposeTestRule {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Signed in, the Recipes tab loads first (its category chips come with the list); navigating on before that
        // load ends races the list's first layout under Robolectric.
        if (api.token != null) waitFor("Highballs")
        return compose
    }

    /** Waits for the text to show (network calls run on real threads). */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = substring).onFirst()
    }

    fun tap(text: String) {
        waitFor(text).performClick()
    }
}
