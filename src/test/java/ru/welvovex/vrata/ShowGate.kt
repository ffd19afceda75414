/*
 * The picture is taken only once the waiting note has gone, drawn from the window's decor view
 * with native graphics, and the semantics tree is printed as text beside it.
 */
package ru.welvovex.vrata

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (Surefire skips it): README's start command runs it against the gate server's
 * stand-in. Starts MainActivity, lets the screen settle, writes target/gate.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowGate {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun show() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits up to ten seconds for the update check's waiting note to go, so the picture shows
        // the settled screen; waitUntil throws on timeout.
        rule.waitUntil(10000) { rule.onAllNodesWithText("Привратник смотрит", substring = true).fetchSemanticsNodes().isEmpty() }
        scenario.onActivity {
            val view = it.window.decorView
            // The bitmap takes the decor view's full size; PNG is lossless, so the quality value
            // 100 has no effect.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/gate.png").outputStream().use { png -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, png) }
        }
        println(rule.onRoot().printToString())
    }
}
