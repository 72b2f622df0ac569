/*
 * Runs as a Robolectric test with native graphics, so the activity's decor view can really be
 * drawn into a bitmap. It signs in only when asked, launches, waits for the screen to settle, then
 * prints every text in depth-first order and saves a PNG.
 */
package nz.co.valdevia.cocktailparty

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches MainActivity against the backend stand-in, prints the text of the screen it
 * shows and writes a screenshot to target/start-screen.png. Not part of the test run (its name has no "Test").
 * -Dstart.email / -Dstart.password sign in first.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        // Prints null when the base URL property is not set.
        println("Backend stand-in: ${System.getProperty("cocktailparty.baseUrl")}")
        // Signs in only when start.email is given; a missing start.password becomes an empty
        // string.
        System.getProperty("start.email")?.let { signIn(it, System.getProperty("start.password").orEmpty()) }
        launch()
        // Waits until any text appears, then sleeps a second and idles, so content that arrives
        // after the first text is also in the capture.
        compose.waitUntil(15_000) { screenText().isNotEmpty() }
        Thread.sleep(1_000)
        compose.waitForIdle()
        println("Screen text:")
        screenText().forEach { println("  $it") }
        val file = File("target/start-screen.png")
        // Drawing happens on the activity's thread through onActivity.
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's size; createBitmap throws if that width or height
            // is zero.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${file.absolutePath}")
    }

    /**
     * Uses the unmerged tree, so each text node reports its own string instead of a merged parent.
     * Editable fields are listed only when they hold text.
     */
    private fun screenText(): List<String> =
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            val out = mutableListOf<String>()
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
                node.children.forEach(::walk)
            }
            walk(root)
            out
        }
}
