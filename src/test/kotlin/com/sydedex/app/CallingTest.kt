package com.sydedex.app

import android.Manifest
import android.app.Application
import android.telecom.Connection
import android.telecom.TelecomManager
import android.util.Base64
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.telnyx.webrtc.sdk.TelnyxClient
import com.telnyx.webrtc.sdk.model.SocketStatus
import com.telnyx.webrtc.sdk.verto.receive.SocketResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import java.util.UUID

/** Native calling on the voice_api and sip_trunk routes: NativeCalls, Telecom, the call service and the call screen. */
@RunWith(RobolectricTestRunner::class)
class CallingTest : AppTest() {
    private val app = context as Application
    private val email = "dialer@sydedex.test"
    private val call get() = NativeCalls.state.value
    /**
     * This is the most recent call on TelnyxClient.latest. It fails with a null error if no client
     * has been created yet.
     */
    private val sdkCall get() = TelnyxClient.latest!!.calls.last()

    /**
     * ALLOW_ALL makes the shadow Telecom accept incoming and outgoing call requests, so
     * connections get created.
     */
    @Before fun telecom() = shadowOf(context.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)

    @After fun hangUp() = NativeCalls.logout(context)

    private fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun until(check: () -> Boolean) = until(20_000, check)

    private fun tap(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()

    // Waits for the control to be enabled: a call action keeps the controls disabled until it has finished.
    private fun control(label: String) {
        until { compose.onAllNodes(hasContentDescription(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(label).performScrollTo().performClick()
    }

    /**
     * Signs in through ServiceApi without any UI, and stores the session with accept.
     */
    private fun signInDirect(user: String = email) = runBlocking {
        val api = ServiceApi(SessionStore(context))
        api.accept(Product.Dialer, api.request(Product.Dialer, "/users/login", JSONObject().put("email", user).put("password", "password1")))
    }

    /**
     * Runs place in a coroutine on the main dispatcher, then polls until it completes. Success or
     * the thrown error is returned as a Result.
     */
    private fun place(number: String): Result<Unit> {
        var result: Result<Unit>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { NativeCalls.place(context, number) } }
        until { result != null }
        return result!!
    }

    private fun callScreen(): NativeCallActivity {
        var screen: NativeCallActivity? = null
        // Captures the launched activity so a test can later check isFinishing.
        launch(ActivityScenario.launch(NativeCallActivity::class.java)).onActivity { screen = it }
        return screen!!
    }

    /**
     * Takes the next service start the app queued, normally from NativeCallService.start, and runs
     * create and onStartCommand with startId 1.
     */
    private fun runService() = Robolectric.buildService(NativeCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /**
     * A fresh push must be accepted. The returned call_id lets tests tie the SDK call or a
     * missed-call notice to this ring.
     */
    private fun ring(): String {
        val metadata = server.ringIncoming(email, "+14155550111")
        assertTrue(NativeCalls.providerPush(context, mapOf("metadata" to metadata), System.currentTimeMillis()))
        runService()
        until { call.phase == "ringing" }
        return JSONObject(metadata).getString("call_id")
    }

    // Outgoing job: keypad -> place -> call record -> SDK call active -> call screen; mute, hold, digit, End.
    @Test fun aCallPlacedFromTheKeypadIsActiveAndTheCallScreenControlsIt() {
        grantMicrophone()
        signIn(Product.Dialer, email)
        until { shows("Dial") }
        tap("Dial")
        // Dialing turns "001 (415) 555-0123" into "0014155550123" and then, through the leading
        // "00", into "+14155550123".
        compose.onNode(hasSetTextAction() and hasText("Enter number")).performTextInput("001 (415) 555-0123")
        tap("Call")
        until { call.phase == "active" }
        val record = server.list("Dialer", email, "calls").first()
        assertEquals("+14155550123", record.getString("number"))
        assertEquals(record.getString("_id"), call.recordId)
        // The SDK call's control id is the call record id, Base64-encoded without line breaks.
        assertEquals(Base64.encodeToString(record.getString("_id").toByteArray(), Base64.NO_WRAP), sdkCall.telnyxCallControlId)
        assertEquals(NativeCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val screen = callScreen()
        until { shows("+14155550123") && shows("0:00") }
        control("Mute")
        control("Hold")
        until { shows("On hold") }
        assertTrue(sdkCall.muted && call.held)
        control("Hold")
        until { !call.held }
        control("Keypad")
        tap("5")
        assertEquals(listOf("5"), sdkCall.digits)
        control("End")
        until { call.phase == "idle" && screen.isFinishing }
        // Ending the call also clears the stored Telecom connection.
        assertEquals(null, NativeCalls.connection)
    }

    // Incoming job: provider push -> call service -> register -> INVITE -> ringing screen -> Answer -> active.
    @Test fun aPushedCallRingsOnTheCallScreenAndAnswerMakesItActive() {
        grantMicrophone()
        signIn(Product.Dialer, email)
        until { shows("Dial") }
        val id = ring()
        val connection = NativeCalls.connection!!
        // The Telecom connection rings before the call screen is even launched.
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertEquals(NativeCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        callScreen()
        until { shows("Incoming call") && shows("+14155550111") }
        control("Answer")
        until { call.phase == "active" && shows("Mute") }
        assertEquals(id, sdkCall.callId.toString())
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        // The server's call record is marked answered after Answer.
        until { server.list("Dialer", email, "calls").first().getString("status") == "answered" }
    }

    @Test fun declineEndsARingingCall() {
        signInDirect()
        ring()
        val connection = NativeCalls.connection!!
        val screen = callScreen()
        until { shows("Incoming call") }
        control("Decline")
        until { call.phase == "idle" && screen.isFinishing }
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    }

    /**
     * A sip_trunk account fails before any call record is created. The message starts "No value
     * for", the org.json error for a missing key.
     */
    @Test fun aSipTrunkAccountReportsItsRouteErrorAndStaysIdle() {
        grantMicrophone()
        signInDirect("trunk@sydedex.test")
        val error = place("+14155550123").exceptionOrNull()!!
        assertTrue(error.message!!.startsWith("No value for"))
        assertEquals("idle", call.phase)
        assertTrue(server.requests.none { it.path == "/calls" })
    }

    /**
     * The checks run in order: session, then microphone, then number format, then no other call.
     * No call record is created for any of them.
     */
    @Test fun placeNeedsTheMicrophoneAValidNumberASessionAndNoOtherCall() {
        grantMicrophone()
        assertEquals("Sign in to your calling account.", place("+14155550123").exceptionOrNull()?.message)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        signInDirect()
        assertEquals("Allow microphone access to place a call.", place("+14155550123").exceptionOrNull()?.message)
        grantMicrophone()
        assertEquals("Enter a phone number of 8 to 15 digits.", place("12").exceptionOrNull()?.message)
        ring()
        assertEquals("End the current call before starting another.", place("+14155550123").exceptionOrNull()?.message)
        assertTrue(server.requests.none { it.path == "/calls" })
    }

    /**
     * A push without metadata is refused. A push sent 91 s ago, or one naming an unknown call, is
     * consumed without starting the service. Answer without the microphone leaves the call
     * ringing. A second ring during a call starts no service. A missed notice ends the current
     * call only when its call_id matches.
     */
    @Test fun pushesAreCheckedAndAMissedNoticeEndsOnlyTheCallItNames() {
        signInDirect()
        val fresh = System.currentTimeMillis()
        assertFalse(NativeCalls.providerPush(context, mapOf("message" to "hello"), fresh))
        val stale = server.ringIncoming(email, "+14155550111")
        assertTrue(NativeCalls.providerPush(context, mapOf("metadata" to stale), fresh - 91_000))
        assertTrue(NativeCalls.providerPush(context, mapOf("metadata" to """{"call_id":"x"}"""), fresh))
        assertEquals(null, shadowOf(app).nextStartedService)
        val id = ring()
        NativeCalls.answer(context)
        assertEquals("ringing", call.phase)
        // Drains every queued service start, so the next null check sees only new starts.
        while (shadowOf(app).nextStartedService != null) Unit
        assertTrue(NativeCalls.providerPush(context, mapOf("metadata" to server.ringIncoming(email, "+14155550122")), fresh))
        assertEquals(null, shadowOf(app).nextStartedService)
        val other = JSONObject(stale).put("call_id", UUID.randomUUID().toString()).toString()
        NativeCalls.providerPush(context, mapOf("metadata" to other, "message" to "Call missed"), fresh)
        assertEquals("ringing", call.phase)
        NativeCalls.providerPush(context, mapOf("metadata" to JSONObject(stale).put("call_id", id).toString(), "message" to "Call missed"), fresh)
        assertEquals("idle", call.phase)
    }

    /**
     * Record toggles both the server record's flag and the local state. Transfer sends the
     * compacted number "+14155550199".
     */
    @Test fun recordAndTransferOnTheCallScreenActOnTheCallRecord() {
        grantMicrophone()
        signInDirect()
        place("+14155550123").getOrThrow()
        until { call.phase == "active" }
        callScreen()
        control("Record")
        until { server.list("Dialer", email, "calls").first().optBoolean("recording") && call.recording }
        control("Record")
        until { !server.list("Dialer", email, "calls").first().optBoolean("recording") && !call.recording }
        control("Transfer")
        compose.onNode(hasSetTextAction(), useUnmergedTree = true).performTextInput("+1 415 555 0199")
        compose.onNode(hasText("Transfer") and hasClickAction()).performClick()
        until { server.list("Dialer", email, "calls").first().optString("transferredTo") == "+14155550199" }
    }

    /**
     * Neither "A", nor the two-character "12", nor a digit sent while the call is held reaches the
     * SDK. A DISCONNECT from the SDK socket ends the call, after which call actions are refused.
     */
    @Test fun digitsNeedAnUnheldCallAndALostSocketEndsTheCall() {
        grantMicrophone()
        signInDirect()
        place("+14155550123").getOrThrow()
        until { call.phase == "active" }
        NativeCalls.digit("A"); NativeCalls.digit("12")
        NativeCalls.hold()
        until { call.held }
        NativeCalls.digit("1")
        assertEquals(emptyList<String>(), sdkCall.digits)
        TelnyxClient.latest!!.socketResponseFlow.tryEmit(SocketResponse(SocketStatus.DISCONNECT, null))
        until { call.phase == "idle" }
        assertEquals("Connect the call before using this control.", runCatching { runBlocking { NativeCalls.action(context, "resolve") } }.exceptionOrNull()?.message)
    }
}
