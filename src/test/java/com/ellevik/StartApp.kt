/*
 * Launches the app under Robolectric with native graphics and watches what it shows during its
 * first 8 seconds. ActivityScenario starts the launcher activity. The loop then polls the Compose
 * semantics tree every 250 virtual milliseconds, and whenever the joined on-screen texts differ
 * from the last poll it logs them and draws the decor view into a PNG. Each step advances the
 * Compose clock and idles the main looper by the same amount, so animations and posted work move
 * forward together.
 */
package com.ellevik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test: surefire's default names skip it; run with -Dtest=StartApp).
 * The host creates the real EllevikApplication and launches the manifest's launcher activity; for 8 s
 * this prints the texts on screen each time they change and saves a screenshot to target/start-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The `!!` stops the run at once if the manifest declares no launcher activity for this
        // package.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            var shown = ""
            var shots = 0
            // 0..8000 step 250 gives 33 polls: 0, 250, 500, … 8000 ms.
            for (ms in 0..8000 step 250) {
                // Passing true reads the unmerged tree, so each Text node is listed on its own
                // instead of being folded into a parent's merged semantics.
                val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
                    .fetchSemanticsNodes()
                    .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                    .joinToString(" | ")
                if (texts != shown) {
                    shown = texts
                    println("[$ms ms] $texts")
                    val file = File("target/start-${++shots}.png")
                    scenario.onActivity { activity ->
                        val view = activity.window.decorView
                        // The bitmap takes the decor view's current laid-out size. createBitmap
                        // throws on a zero width or height.
                        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(image))
                        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    println("  screenshot: ${file.absolutePath}")
                }
                compose.mainClock.advanceTimeBy(250)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                // The short real sleep lets work on background threads run, because virtual time
                // does not advance it.
                Thread.sleep(50)
            }
        }
    }
}
