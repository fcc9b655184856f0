/*
 * Drives the whole app through MainActivity against the test server: the splash, sign-in for both
 * products, session resume and expiry, back handling and every screen reachable from the drawer
 * and bottom bar. Text lookups skip the drawer by excluding nodes under a pane title. The
 * selectable nodes outside the drawer are treated as bottom-bar tabs. Screen checks poll for up to
 * 10 s. When one fails, the error lists every visible text so the wrong screen can be identified.
 */
package com.sydedex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as one whole through MainActivity: start, sign-in, resume, reset and every destination. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest : AppTest() {
    private val dialer = "dialer@sydedex.test"
    private val otp = "otp@sydedex.test"
    private val sessions = SessionStore(context)
    /**
     * The drawer sheet is the only ancestor with a pane title here, so this matches drawer
     * contents.
     */
    private val inDrawer = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))
    /**
     * Selectable nodes outside the drawer are the bottom-bar tabs.
     */
    private val tab = SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected) and !inDrawer

    /**
     * The unmerged tree is searched so that text inside merged buttons and cards is found too.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text) and !inDrawer, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * Joins each node's text parts with ", ". It is used only for failure messages.
     */
    private fun texts() = compose.onAllNodes(!inDrawer and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text)!!.joinToString { t -> t.text } }
    private fun count(path: String) = server.requests.count { it.path == path }

    /**
     * The drawer entry is scrolled into view before the click, because the list can be longer than
     * the sheet.
     */
    private fun drawer(label: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasText(label) and inDrawer).performScrollTo().performClick()
    }

    /** Opens each (label, from bottom bar, text its screen shows) in turn and waits for that text. */
    private fun visit(entries: List<Triple<String, Boolean, String>>) = entries.forEach { (label, bar, expect) ->
        if (bar) compose.onNode(hasText(label) and tab).performClick() else drawer(label)
        // The wait failure is rethrown with the label and all visible texts, keeping the original
        // as the cause.
        runCatching { see(expect) }.onFailure { throw AssertionError("$label shows ${texts()}", it) }
    }

    /**
     * Waits for idle first, so the back press acts on the settled screen rather than one that is
     * still changing.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) = compose.waitForIdle().also { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }

    /**
     * Stopping the clock freezes the splash on screen. Restarting it lets the entry screen replace
     * the splash, with Dialer preselected.
     */
    @Test fun startShowsTheSplashThenTheEntryScreen() {
        compose.mainClock.autoAdvance = false
        launch()
        compose.onNodeWithText("Every conversation. Within reach.").assertExists()
        compose.onNodeWithText("Sign in").assertDoesNotExist()
        compose.mainClock.autoAdvance = true
        waitFor("Sign in")
        compose.onNodeWithText("Every conversation. Within reach.").assertDoesNotExist()
        compose.onNode(hasText("Dialer") and isSelected()).assertExists()
        compose.onNodeWithText("OTP").assertExists()
    }

    @Test fun signingInToDialerOpensCalls() {
        signIn(Product.Dialer, dialer)
        see("+14155550133")
        compose.onNode(hasText("Recents") and tab and isSelected()).assertExists()
        assertNotNull(sessions.read(Product.Dialer))
    }

    @Test fun signingInToOtpOpensTheDashboard() {
        signIn(Product.Otp, otp)
        see("Balance")
        compose.onNode(hasText("Home") and tab and isSelected()).assertExists()
        assertNotNull(sessions.read(Product.Otp))
    }

    /**
     * A refused sign-in stores no session. Switching to OTP clears the error and leaves Sign in
     * disabled.
     */
    @Test fun aWrongPasswordShowsTheServersMessage() {
        signIn(Product.Dialer, dialer, "wrong-password")
        waitFor("Incorrect email or password.")
        assertNull(sessions.read(Product.Dialer))
        compose.onNodeWithText("OTP").performClick()
        compose.onNodeWithText("Incorrect email or password.").assertDoesNotExist()
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
    }

    /**
     * Only one login request exists, so the second activity resumed from the stored session.
     */
    @Test fun aStoredSessionResumesOnANewActivity() {
        signIn(Product.Otp, otp).also { see("Balance") }.close()
        launch()
        see("Balance")
        assertEquals(1, count("/auth/login"))
        compose.onNode(hasText("Home") and tab and isSelected()).assertExists()
    }

    /**
     * Switching product from the drawer ends the OTP session on the server and removes it locally.
     */
    @Test fun theResetButtonEndsTheSessionAndReturnsToTheEntryScreen() {
        signIn(Product.Otp, otp); see("Balance")
        drawer("Switch to Dialer")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Dialer") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        waitFor("Password")
        assertTrue(server.sessionsOf("Otp", otp).none { it.active })
        assertNull(sessions.read(Product.Otp))
    }

    @Test fun everyDialerDestinationOpens() {
        signIn(Product.Dialer, dialer); see("+14155550133")
        visit(listOf("Dashboard" to "Missed calls", "Contacts" to "+14155550122", "Recordings" to "2 Jun · 2:05", "Performance" to "Talk time",
            "Team" to "Test Sales Team", "Buy number" to "Build your package", "Support" to "Resolved · 2025-05-20", "Settings" to "Business number")
            .map { Triple(it.first, false, it.second) } +
            listOf(Triple("Recents", true, "+14155550133"), Triple("Contacts", true, "+14155550122"), Triple("Messages", true, "Are you free for a call later?")))
    }

    @Test fun everyOtpDestinationOpens() {
        signIn(Product.Otp, otp); see("Balance")
        visit(listOf("Get OTP" to "WhatsApp · United Kingdom", "Orders" to "No activations yet", "Wallet" to "Local payment instructions",
            "Support" to "No support tickets yet", "Settings" to "Wallet currency", "Dashboard" to "Balance").map { Triple(it.first, false, it.second) } +
            listOf(Triple("Profile", true, "Wallet currency"), Triple("Home", true, "Balance")))
    }

    /**
     * Moving the last activity back by a full INACTIVITY_MS makes the stored session expire
     * locally, so no profile request is made. In the second half the session is still fresh
     * locally but inactive on the server. The app therefore shows the ended-session message and
     * drops the local token.
     */
    @Test fun aSessionThatCannotResumeShowsTheForm() {
        signIn(Product.Dialer, dialer).also { see("+14155550133") }.close()
        context.getSharedPreferences("service_sessions", Context.MODE_PRIVATE).edit()
            .putLong("Dialer_activity", System.currentTimeMillis() - RecoveryPolicy.INACTIVITY_MS).commit()
        val profiles = count("/users/profile")
        launch().also { waitFor("Password") }.close()
        assertEquals(profiles, count("/users/profile"))

        signIn(Product.Dialer, dialer).also { see("+14155550133") }.close()
        server.sessionsOf("Dialer", dialer).forEach { it.active = false }
        launch()
        waitFor("Your session has ended. Please sign in again.")
        compose.onNodeWithText("Password").assertExists()
        assertNull(sessions.read(Product.Dialer))
    }

    /**
     * Back from a drawer screen returns to the root tab, and back with the drawer open closes it.
     * Advancing the clock 15 s after the server deactivates the session lets the app notice and
     * return to the sign-in form.
     */
    @Test fun backReturnsToTheRootAndAnEndedSessionToTheEntryScreen() {
        val scenario = signIn(Product.Dialer, dialer); see("+14155550133")
        drawer("Team"); see("Test Sales Team")
        back(scenario)
        compose.onNode(hasText("Recents") and tab and isSelected()).assertExists()
        compose.onNodeWithContentDescription("Menu").performClick()
        back(scenario)
        compose.onNode(hasText("Team") and inDrawer).assertIsNotDisplayed()
        server.sessionsOf("Dialer", dialer).forEach { it.active = false }
        compose.mainClock.advanceTimeBy(15_000)
        waitFor("Password")
        assertNull(sessions.read(Product.Dialer))
    }

    /**
     * Every clickable text outside the tabs and drawer, except the Dial button, must be exactly
     * one of the expected cards. Each card is then opened from a freshly shown dashboard.
     */
    @Test fun everyDialerDashboardCardOpensItsScreen() {
        signIn(Product.Dialer, dialer); see("+14155550133")
        val opens = mapOf("Calls" to "+14155550133", "Missed calls" to "+14155550133", "Messages" to "Are you free for a call later?",
            "Contacts" to "+14155550122", "Recordings" to "2 Jun · 2:05")
        drawer("Dashboard"); see("Missed calls")
        val cards = compose.onAllNodes(hasClickAction() and !tab and !inDrawer and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text } - "Dial"
        assertEquals(opens.keys, cards.toSet())
        cards.forEach { card ->
            drawer("Dashboard"); see("Missed calls")
            compose.onNode(hasText(card) and hasClickAction() and !tab and !inDrawer).performScrollTo().performClick()
            runCatching { see(opens.getValue(card)) }.onFailure { throw AssertionError("$card shows ${texts()}", it) }
        }
    }
}
