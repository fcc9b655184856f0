/*
 * Renders the start screen for inspection, signed out or signed in with the account given by
 * system properties. It waits for the screen to settle, prints each text in the semantics tree as
 * a "SCREEN:" line, and saves a PNG of the window to target/start.png.
 */
package com.sydedex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start: the backend replacement, MainActivity on top of it, the texts on screen and a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen : AppTest() {
    @Test fun start() {
        // Product.valueOf throws on a name that isn't a Product. A blank start.email selects the
        // signed-out path.
        val product = Product.valueOf(System.getProperty("start.product", "Dialer"))
        val email = System.getProperty("start.email", "")
        val scenario = if (email.isBlank()) launch().also { waitFor("Sign in") } else signIn(product, email).also {
            // runCatching swallows the timeout. A sign-in that still shows its password field or a
            // progress bar after 15 s is captured as it is instead of failing the test.
            runCatching { compose.waitUntil(15_000) { compose.onAllNodes(hasText("Password") or SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() } }
        }
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        // Walks each semantics root level by level, expanding the children of a whole level at
        // once until a level is empty. It prints the text of every node that has any.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }.forEach { println("SCREEN: $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // coerceAtLeast(1) stops createBitmap from rejecting a zero size when the view hasn't
            // been laid out.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
