/*
 * Robolectric tests that sign MainActivity in to the Dialer product and drive it through its
 * Compose semantics tree against AppTest's server. Each test checks both what the screen shows and
 * which requests the server recorded. The helpers navigate by drawer, tab and text field, count
 * recorded requests by path and method, and deliver a push by handing onNewIntent an intent with
 * the push extras. They also replay the activity's last runtime permission request with a chosen
 * result. Setup gives every media source a duration and lets telecom accept call requests, and
 * teardown logs NativeCalls out after every test.
 */
package com.sydedex.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTelecomManager

/** Issue 5: the Dialer jobs from MainActivity against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class DialerJobsTest : AppTest() {
    /**
     * Default account for enter and pushed, and the owner of the server lists that the assertions
     * read back.
     */
    private val dialer = "dialer@sydedex.test"
    private val app get() = context as Application

    @Before fun media() {
        // Every media source reports a 1000 ms duration with no preparation delay, so playback
        // reaches the playing state that playAndWait detects through its Pause description.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // ALLOW_ALL keeps the shadow from refusing placed calls, so Call and Call back get as far
        // as the POST to /calls that the tests count.
        shadowOf(context.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
    }

    /**
     * Runs after every test; the keypad test also calls it mid-test before opening the keypad
     * again.
     */
    @After fun hangUp() = NativeCalls.logout(context)

    /**
     * Returns the scenario only after the Phone text appears, so every caller starts from a
     * composed home screen.
     */
    private fun enter(email: String = dialer): ActivityScenario<MainActivity> = signIn(Product.Dialer, email).also { waitFor("Phone") }

    /**
     * Joins each text node's strings in tree order with "|"; unmerged, so a label and its figure
     * are separate entries and "Calls|4" proves the figure sits directly after its label.
     */
    private fun screen(): String = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().joinToString("|") { n -> n.config[SemanticsProperties.Text].joinToString { it.text } }

    private fun tap(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()
    /**
     * Opens the menu, scrolls the clickable item into view, and waits for idle so the destination
     * is composed before the caller looks for it.
     */
    private fun drawer(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasText(item) and hasClickAction()).performScrollTo().performClick()
        compose.waitForIdle()
    }
    /**
     * Takes the first clickable match, because a label can match more than one clickable node.
     */
    private fun tab(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()
    private fun field(hint: String) = compose.onNode(hasSetTextAction() and hasText(hint))
    /**
     * Counts over every request recorded since the test began, so callers compare against running
     * totals or a snapshot taken earlier.
     */
    private fun hits(path: String, method: String = "GET") = server.requests.count { it.path == path && it.method == method }
    /**
     * Pause replacing Play shows that playback started; `times` is cumulative, so it includes
     * earlier failed attempts on the same path.
     */
    private fun playAndWait(path: String, times: Int = 1) {
        compose.onNodeWithContentDescription("Play").performClick()
        until { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Pause"))).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(times, hits(path))
    }
    private fun pushed(s: ActivityScenario<MainActivity>, route: String, email: String = dialer, product: Product = Product.Dialer) {
        // The server stores the event and returns the id that the activity is given as the
        // push_event extra.
        val id = server.addPushEvent(product.name, email, JSONObject().put("title", "Pushed").put("message", "Pushed body").put("route", route))
        // A copy of the launch intent with the push's extras, as a notification reaches the running activity; its
        // scenario still recognises the activity by that intent and can close it.
        s.onActivity {
            val intent = Intent(it.intent).putExtra("push_event", id).putExtra("push_product", product.name)
            // onNewIntent is protected, so it is reached by reflection and called with the copied
            // intent.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, intent)
        }
    }
    /**
     * Does nothing when no permission has been requested yet; otherwise it answers that request
     * with `result`.
     */
    private fun answer(s: ActivityScenario<MainActivity>, result: Int = PackageManager.PERMISSION_GRANTED) = s.onActivity { a ->
        shadowOf(a).lastRequestedPermission?.let { @Suppress("DEPRECATION") a.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(result)) }
    }

    @Test fun dashboardShowsLiveFiguresAndEachCardOpensItsDestination() {
        // Rung before sign-in, so it is among the calls that the dashboard figures report.
        server.ringIncoming(dialer, "+14155550177")
        enter()
        drawer("Dashboard")
        until { screen().contains("Calls|4|Missed calls|1|Messages|3|Contacts|2|Recordings|1") }
        val play = SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Play"))
        // Each triple is a card label, the figure on that card, and a matcher for something only
        // that card's destination shows.
        for ((card, value, sign) in listOf(Triple("Calls", "4", hasText("Blake Stone")), Triple("Messages", "3", hasText("Message received")),
            Triple("Contacts", "2", hasText("+14155550122")), Triple("Recordings", "1", play))) {
            // Every click navigates away, so the dashboard is reopened and its figures awaited
            // before each card is clicked.
            drawer("Dashboard")
            until { shows("Missed calls") }
            // Matching label and figure together selects the merged card node rather than the bare
            // label text.
            compose.onNode(hasText(card) and hasText(value)).performScrollTo().performClick()
            until { compose.onAllNodes(sign, true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun callsListSearchExpandPlayCallBackAndMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The first calls fetch is refused with a 403; the error and its Retry must appear before
        // the list does.
        server.failNext(1, 403, "/calls")
        val scenario = enter()
        until { shows("Request refused.") }
        tap("Retry")
        until { shows("Alex Rivers") && shows("Blake Stone") && shows("+14155550133") }
        assertTrue(!shows("Assign your number to make and receive calls."))
        // The first editable node is the search box; typing narrows the list and clearing it
        // restores the hidden row.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Blake")
        until { !shows("Alex Rivers") }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("")
        until { shows("Alex Rivers") }
        tap("Alex Rivers")
        until { shows("Incoming call · 2:05") && shows("+14155550111") }
        playAndWait("/calls/call-1/recording/play")
        tap("Call back")
        // RECORD_AUDIO is already granted, so this only answers a request if the activity made
        // one.
        answer(scenario)
        // Placing the call posts it to the server, and the newest entry in the stored calls list
        // carries the dialled number.
        until { hits("/calls", "POST") == 1 }
        assertEquals("+14155550111", server.list("Dialer", dialer, "calls").first().getString("number"))
        compose.onNode(hasText("Message") and hasClickAction()).performScrollTo().performClick()
        // The thread with that contact opens in place of the calls list.
        until { shows("Are you free for a call later?") && !shows("Blake Stone") }
    }

    @Test fun messagesOpenAThreadAndSendKeepsTheRequestIdUntilItSucceeds() {
        enter()
        tab("Messages")
        until { shows("Message received") && shows("Sure, call me at 3pm.") }
        tap("Sure, call me at 3pm.")
        until { shows("Are you free for a call later?") }
        // An incoming text sits on the start side of the thread, a sent one on the end side.
        val (incoming, sent) = listOf("Are you free for a call later?", "Sure, call me at 3pm.").map { compose.onNodeWithText(it, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot }
        // The incoming bubble lies left of the sent one on both edges, i.e. start versus end
        // alignment.
        assertTrue(incoming.left < sent.left && incoming.right < sent.right)
        field("Message").performTextInput("First try")
        val polls = hits("/messages/queue")
        // Advances the clock in 200 ms steps until the screen polls the queue again, proving that
        // it polls.
        until { compose.mainClock.advanceTimeBy(200); hits("/messages/queue") > polls }
        // The 503 lands on a send: three POSTs are counted below, the failed one among them.
        server.failNext(1, 503, "/messages/queue")
        tap("Send")
        until { shows("Service temporarily unavailable.") }
        // A failed send leaves the text in the box.
        assertTrue(shows("First try"))
        tap("Send")
        // Success means the text shows in the thread but no editable node holds it any more.
        until { compose.onAllNodesWithText("First try", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() && !compose.onAllNodes(hasSetTextAction() and hasText("First try")).fetchSemanticsNodes().isNotEmpty() }
        field("Message").performTextInput("Second")
        tap("Send")
        until { hits("/messages/queue", "POST") == 3 && shows("Second") }
        val ids = server.requests.filter { it.path == "/messages/queue" && it.method == "POST" }.map { JSONObject(it.body).getString("requestId") }
        // The failed send and its retry share one requestId; a new message gets a fresh one.
        assertEquals(ids[0], ids[1])
        assertNotEquals(ids[1], ids[2])
        // Each of the three POST attempts was preceded by its own access check.
        assertEquals(3, hits("/messages/check-access", "POST"))
        // The stored messages list is newest first.
        assertEquals(listOf("Second", "First try"), server.list("Dialer", dialer, "messages").take(2).map { it.getString("text") })
    }

    @Test fun voicemailListsDurationsAndPlays() {
        // A push with route "Voicemail" opens that screen directly, where the voicemail lists its
        // 0:18 duration.
        pushed(enter(), "Voicemail")
        until { shows("0:18") }
        tap("+14155550133")
        playAndWait("/voicemail/vm-1/play")
    }

    @Test fun contactsRemoveActsOnTheServerAndRefreshes() {
        enter()
        tab("Contacts")
        until { shows("+14155550111") && shows("+14155550122") }
        // Removes the first listed contact; the server must then hold only contact-2.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Remove contact"))).onFirst().performClick()
        until { !shows("Alex Rivers") && shows("Blake Stone") }
        assertEquals(listOf("contact-2"), server.list("Dialer", dialer, "contacts").map { it.getString("_id") })
    }

    @Test fun recordingsPlayAfterAnErrorAndPerformanceShowsTheServersFigures() {
        server.ringIncoming(dialer, "+14155550177")
        enter()
        drawer("Recordings")
        until { shows("Alex Rivers") }
        // Only the first play of this recording fails with 404; the retry succeeds, giving two
        // hits in total.
        server.failNext(1, 404, "/calls/call-1/recording/play")
        compose.onNodeWithContentDescription("Play").performClick()
        until { shows("Audio is temporarily unavailable") }
        playAndWait("/calls/call-1/recording/play", 2)
        drawer("Performance")
        // The 1:26 average matches 173 s of talk time over the 2 answered calls (86.5 s, shown
        // truncated).
        until { screen().contains("Total calls|4|Incoming|3|Outgoing|1|Missed|1|Answered|2|Talk time|2:53|Average call|1:26") }
    }

    @Test fun notificationsInboxShowsEachProductsItemsAndItsError() {
        val dialing = enter()
        // A push with an empty route opens the inbox, and the armed 403 makes its first load show
        // the refusal.
        server.failNext(1, 403, "/notifications")
        pushed(dialing, "")
        until { shows("Notifications") && shows("Request refused.") }
        // Leaving the inbox and pushing again reloads it, this time successfully.
        tab("Recents")
        pushed(dialing, "")
        until { shows("Welcome to Sydedex") && shows("Pushed body") }
        // Logs the Otp account in through the API so a push for that product can be shown.
        drive { ServiceApi(SessionStore(context)).run { accept(Product.Otp, request(Product.Otp, "/auth/login", JSONObject().put("email", "otp@sydedex.test").put("password", "password1"))) } }
        pushed(dialing, "Nowhere", "otp@sydedex.test", Product.Otp)
        // The inbox now lists the Otp push and not the Dialer welcome item, and push events were
        // fetched.
        until { shows("Pushed body") && !shows("Welcome to Sydedex") && server.requests.any { it.path == "/push/events" } }
    }

    @Test fun keypadIgnoresABlankNumberDialsATypedOneAndMessagesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val scenario = enter()
        tap("Dial")
        until { shows("Enter number") }
        // With the field blank, Call must post nothing.
        tap("Call")
        compose.waitForIdle()
        assertEquals(0, hits("/calls", "POST"))
        field("Enter number").performTextInput("+14155550188")
        tap("Call")
        answer(scenario)
        // Once the call is placed the keypad closes.
        until { hits("/calls", "POST") == 1 && !shows("Enter number") }
        assertEquals("+14155550188", server.list("Dialer", dialer, "calls").first().getString("number"))
        // Ends the call so the keypad can be reopened, and it shows the last dialled number.
        NativeCalls.logout(context)
        tap("Dial")
        until { shows("+14155550188") }
        tap("Message")
        // Message opens the compose view for that number, which has no Call action.
        until { shows("Send") && shows("+14155550188") && !shows("Call") }
    }

    @Test fun aDeniedMicrophoneShowsItsMessageAndPlacesNothing() {
        val scenario = enter()
        tap("Dial")
        field("Enter number").performTextInput("+14155550188")
        tap("Call")
        scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            // Exactly one permission, RECORD_AUDIO, is requested before a call.
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            @Suppress("DEPRECATION") a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        until { shows("Allow microphone access to place a call.") }
        assertEquals(0, hits("/calls", "POST"))
    }

    @Test fun aProfileWithoutANumberSeesTheHintAndARefusedCheckKeepsTheText() {
        enter("nonumber@sydedex.test")
        // This account has no assigned number, so the home screen shows the hint.
        until { shows("Assign your number to make and receive calls.") }
        tap("Dial")
        field("Enter number").performTextInput("+14155550111")
        tap("Message")
        until { shows("Send") }
        field("Message").performTextInput("Hello there")
        tap("Send")
        // The access check refuses the send before anything is queued, and the typed text stays in
        // the box.
        until { shows("Assign a business number before sending messages.") }
        assertTrue(shows("Hello there"))
        assertEquals(0, hits("/messages/queue", "POST"))
    }

    @Test fun aQueuedMessageKeepsRemoteWorkBusyUntilItIsSent() {
        enter()
        // Advances time until no remote work is pending, giving a known idle starting point.
        until { compose.mainClock.advanceTimeBy(1_000); !AppWork.remoteBusy }
        // From here the server holds queued messages instead of sending them.
        server.queueMessagesPending()
        tab("Messages")
        until { shows("Sure, call me at 3pm.") }
        tap("Sure, call me at 3pm.")
        field("Message").performTextInput("Later")
        tap("Send")
        until { hits("/messages/queue", "POST") == 1 }
        // The unsent message keeps remote work busy.
        until { compose.mainClock.advanceTimeBy(1_000); AppWork.remoteBusy }
        // dispatchQueued reports one message sent, after which the busy flag clears.
        assertEquals(1, server.dispatchQueued())
        until { compose.mainClock.advanceTimeBy(1_000); !AppWork.remoteBusy }
    }
}
