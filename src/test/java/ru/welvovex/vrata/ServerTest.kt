/*
 * Base for the Robolectric UI tests: a local HttpServer on the app's server_url port records every
 * request in asked and replies from answers, or 404 otherwise. A test sets answers before launch,
 * may close hold to delay replies, then waits on or clicks text and asserts on asked, prefs and
 * started activities.
 */
package ru.welvovex.vrata

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity against a gate server on the server_url setting's port that answers what a test sets. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("vrata", 0)
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    val asked = CopyOnWriteArrayList<String>()
    /**
     * Open by default with count 0; a test swaps in CountDownLatch(1) to hold every reply until
     * countDown, and await gives up after five seconds regardless.
     */
    var hold = CountDownLatch(0)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", URL(app.getString(R.string.server_url)).port), 0)

    @Before fun startServer() {
        server.createContext("/") { exchange ->
            asked += exchange.requestURI.path + " " + exchange.requestBody.reader().readText()
            hold.await(5, TimeUnit.SECONDS)
            val (code, body) = answers[exchange.requestURI.path] ?: (404 to "")
            exchange.sendResponseHeaders(code, body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }

    @After fun stopServer() {
        scenarios.forEach { it.close() }
        server.stop(0)
    }

    fun answer(path: String, code: Int, body: String) = answers.put(path, code to body)

    // Each started activity closes with its test: a screen left open keeps later ones from settling.
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    fun see(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    fun started(): Intent {
        // waitForIdle lets the click's effects run before peeking; nextStartedActivity then takes
        // that intent off the queue, so a later call sees a later one.
        rule.waitUntil(5000) { rule.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }
}
