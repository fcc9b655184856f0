package com.sydedex.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.sydedex.stub.StubServer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Runs [block] off the main thread while the main looper keeps turning (Task listeners and the UI post there). */
@OptIn(DelicateCoroutinesApi::class)
fun <T> drive(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    // The looper's clock moves with real time, so the app's timeouts don't run out before the server answers.
    while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
    return runBlocking { job.await() }
}

/**
 * A test of the app as a user meets it: the backend replacement, then MainActivity on top of it.
 * [effects] may give the compose rule a queueing test dispatcher, so effects resume on the main thread as on a device.
 */
@OptIn(ExperimentalTestApi::class)
abstract class AppTest(effects: CoroutineContext = EmptyCoroutineContext) {
    @get:Rule val compose = createEmptyComposeRule(effects)
    val context: Context = ApplicationProvider.getApplicationContext()
    lateinit var server: StubServer

    @Before fun startServer() {
        server = StubServer().start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    private val started = mutableListOf<ActivityScenario<*>>()

    /** Ends this test's activities, so their compositions don't run on into the next test. */
    @After fun endTest() {
        started.forEach { it.close() }
        server.close()
    }

    fun <A : Activity> launch(scenario: ActivityScenario<A>) = scenario.also { started += it }
    fun launch(): ActivityScenario<MainActivity> = launch(ActivityScenario.launch(MainActivity::class.java))

    /** Waits for [check] while the looper's clock moves with real time, so the app's timeouts don't run out before the replacement answers. */
    fun until(timeout: Long = 30_000, check: () -> Boolean) = compose.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        check().also { if (!it) Thread.sleep(10) }
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Buys an OTP number as the app does, a quote and then a purchase with its hash; returns the order id. */
    fun buy(country: String, service: String): String = runBlocking {
        val api = ServiceApi(SessionStore(context))
        val quote = api.request(Product.Otp, "/quotes", JSONObject().put("country", country.toInt()).put("service", service))
        api.request(Product.Otp, "/purchases", JSONObject().put("country", country.toInt()).put("service", service).put("quoteHash", quote.getString("quoteHash"))
            .put("idempotencyKey", UUID.randomUUID().toString()).put("policyVersion", "2025-05")).getString("id")
    }

    /** Waits for an enabled node with [text], so a tap doesn't land on a button that an earlier action still holds busy. */
    fun waitEnabled(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    fun waitFor(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app and signs in to [product] through the entry screen. */
    fun signIn(product: Product, email: String, password: String = "password1"): ActivityScenario<MainActivity> {
        val scenario = launch()
        waitFor("Sign in")
        compose.onNodeWithText(product.label).performClick()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
        return scenario
    }
}
