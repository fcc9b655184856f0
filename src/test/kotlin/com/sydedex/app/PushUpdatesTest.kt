/*
 * Drives push registration, push delivery, notification taps, native calling wake-ups, in-app
 * updates and network recovery through the running app under Robolectric. PushTest holds the
 * shared steps. signedIn must end with a succeeded push-register run and a stored binding. push
 * then adds an event on the stub server, hands it to SydedexMessagingService and runs the
 * push-event work that delivery enqueued until it finishes. Notifications are read back from the
 * shadow NotificationManager, and tap relaunches MainActivity from a notification's PendingIntent.
 * CopyCodeTest reuses this base but queues effects on a test dispatcher.
 */
package com.sydedex.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.telnyx.webrtc.sdk.TelnyxClient
import com.telnyx.webrtc.sdk.model.SocketMethod
import com.telnyx.webrtc.sdk.model.SocketStatus
import com.telnyx.webrtc.sdk.verto.receive.InviteResponse
import com.telnyx.webrtc.sdk.verto.receive.ReceivedMessageBody
import com.telnyx.webrtc.sdk.verto.receive.SocketResponse
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-in with registration, delivery through the messaging service, worker runs and notification taps. */
abstract class PushTest(effects: CoroutineContext = EmptyCoroutineContext) : AppTest(effects) {
    protected val dialer = "dialer@sydedex.test"
    protected val otp = "otp@sydedex.test"
    /**
     * Set by signedIn or by a test's own launch, and replaced by tap. It must be initialised
     * before tap or startedActivity is called, because both act on the current activity.
     */
    protected lateinit var scenario: ActivityScenario<MainActivity>
    protected val work get() = WorkManager.getInstance(context)
    /**
     * Per-product push state such as the Otp_binding key. signedIn and push read the binding from
     * here, and the first test checks that signing out removes it.
     */
    protected val prefs get() = context.getSharedPreferences("push_device", Context.MODE_PRIVATE)
    protected val shown get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * Runs after every test so that native calling is logged out before the next test starts.
     */
    @After fun close() = NativeCalls.logout(context)

    /**
     * Waits for the product's landing tab: Recents for Dialer, Home otherwise. It then runs the
     * pending push-register work and requires SUCCEEDED. The binding that registration stored
     * under "<product>_binding" is returned, and the !! fails the test if none was saved.
     */
    protected fun signedIn(product: Product, email: String): String {
        scenario = signIn(product, email)
        waitFor(if (product == Product.Dialer) "Recents" else "Home")
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("push-register"))
        return prefs.getString("${product.name}_binding", null)!!
    }

    /**
     * Takes the first unfinished run of the named unique work and marks all its constraints met so
     * it can start. It then polls every 10 ms until the run is finished and returns the final
     * state. first throws if nothing under that name is still pending, so this must follow the
     * call that enqueues the work.
     */
    protected fun runWork(name: String): WorkInfo.State = drive {
        val id = work.getWorkInfosForUniqueWork(name).get().first { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        while (!work.getWorkInfoById(id).get()!!.state.isFinished) delay(10)
        work.getWorkInfoById(id).get()!!.state
    }

    /**
     * Gives a data-only message carrying product, eventId and binding to a freshly created
     * messaging service, the way a real push would arrive. The tests check its effect by running
     * push-event-<id> work afterwards.
     */
    protected fun deliver(product: String, eventId: String, binding: String) =
        Robolectric.buildService(SydedexMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("product" to product, "eventId" to eventId, "binding" to binding)))

    /**
     * Builds the event the stub server hands back. Title and message are derived from kind, so
     * kind "sms" gives "Title sms" and "Body sms", which the tests then look for on screen.
     */
    protected fun event(kind: String, route: String = "", entity: String = "") =
        JSONObject().put("kind", kind).put("title", "Title $kind").put("message", "Body $kind").put("route", route).put("entityId", entity)

    /**
     * The event must exist on the server before delivery, because the worker fetches it by id. The
     * delivery carries the binding that registration stored.
     */
    protected fun push(product: Product, email: String, event: JSONObject): String {
        val id = server.addPushEvent(product.name, email, event)
        deliver(product.name, id, prefs.getString("${product.name}_binding", null)!!)
        runWork("push-event-$id")
        return id
    }

    /**
     * Looks up a notification by tag = product name and id = the event id's hashCode. The id
     * passed in must therefore be the one push returned.
     */
    protected fun posted(product: Product, id: String): Notification? = shown.getNotification(product.name, id.hashCode())

    /**
     * Closing the old scenario first keeps a single activity alive. The new scenario starts from
     * the intent saved inside the PendingIntent, which is how tapping a notification or one of its
     * actions reaches MainActivity.
     */
    protected fun tap(intent: PendingIntent) {
        scenario.close()
        scenario = launch(ActivityScenario.launch(shadowOf(intent).savedIntent))
    }

    /**
     * onActivity runs the block on the main thread before it returns, so next is already set when
     * it is read. Peeking leaves the intent queued in the shadow.
     */
    protected fun startedActivity(): Intent? {
        var next: Intent? = null
        scenario.onActivity { next = shadowOf(it).peekNextStartedActivity() }
        return next
    }

    /**
     * Builds a separate ServiceApi over a new SessionStore for the same context. Tests use it to
     * sign in or out without going through the UI.
     */
    protected fun api() = ServiceApi(SessionStore(context))
}

/** Push registration and delivery, notification taps, in-app updates and network recovery, from the app's entry points. */
@RunWith(RobolectricTestRunner::class)
class PushUpdatesTest : PushTest() {
    /**
     * The installed app always reports the default signature string. The file updates/next.apk in
     * the cache dir is reported as this package with the given versionCode and signature. A
     * download therefore verifies only with code 17 and the default signature, and attempt changes
     * one of these at a time to get each refusal.
     */
    private fun archive(code: Int, signature: String = "5eded0") {
        val packages = shadowOf(context.packageManager)
        packages.getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature("5eded0"))
        packages.setPackageArchiveInfo(File(context.cacheDir, "updates/next.apk").absolutePath, PackageInfo().apply {
            packageName = context.packageName; @Suppress("DEPRECATION") versionCode = code; signatures = arrayOf(Signature(signature))
        })
    }

    /**
     * Registration reports this device's id, its Firebase token and the stored binding. Switching
     * product signs the OTP side out, and its binding leaves prefs at once. The next push-register
     * run revokes that binding on the server, marks the device inactive and drops the local
     * revocation record.
     */
    @Test fun signingInRegistersThisDeviceAndSigningOutRevokesIt() {
        val binding = signedIn(Product.Otp, otp)
        val device = server.pushDevices.single()
        assertEquals(PushWork.deviceId(context), device.getString("deviceId"))
        assertEquals(drive { PushWork.firebaseToken() }, device.getString("token"))
        assertEquals(binding, device.getString("binding"))
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Switch to Dialer").performScrollTo().performClick()
        waitFor("Password")
        assertNull(prefs.getString("Otp_binding", null))
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("push-register"))
        assertEquals(binding, server.revocations.single().getString("binding"))
        assertFalse(server.pushDevices.single().getBoolean("active"))
        assertNull(SessionStore(context).readRevocation(Product.Otp))
    }

    /**
     * Two deliveries before the worker runs leave one unique-work entry. A third delivery, after
     * the event was shown, enqueues a run that neither fetches the event again nor posts anything
     * more. The server therefore sees one fetch, and one notification remains.
     */
    @Test fun aPushedCodeIsFetchedAndPostedOnceOnItsChannelWithCopyCode() {
        val binding = signedIn(Product.Otp, otp)
        val id = server.addPushEvent("Otp", otp, event("otp_code", "Orders", "order-1"))
        deliver("Otp", id, binding); deliver("Otp", id, binding)
        assertEquals(1, work.getWorkInfosForUniqueWork("push-event-$id").get().size)
        runWork("push-event-$id")
        deliver("Otp", id, binding); runWork("push-event-$id")
        val note = shown.allNotifications.single()
        assertEquals("Otp_otp", note.channelId)
        assertEquals("Title otp_code", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Copy code", note.actions.single().title)
        assertEquals(1, server.requests.count { it.path == "/push/events/$id" })
    }

    /**
     * The OTP session is added through the API, and push-register is run again so that product
     * gets a binding too. Channels follow the kind: sms goes to Dialer_messages, support with an
     * unknown route to Dialer_support, and otp_refund to Otp_otp. The taps open the conversation,
     * then the inbox showing the title, and finally, once the OTP session is cleared, that
     * product's sign-in with its tab selected.
     */
    @Test fun notificationsOpenMessagesOrTheInboxAndASignedOutProductShowsItsSignIn() {
        signedIn(Product.Dialer, dialer)
        drive { api().accept(Product.Otp, api().request(Product.Otp, "/auth/login", JSONObject().put("email", otp).put("password", "password1"))) }
        PushWork.register(context); runWork("push-register")
        val sms = push(Product.Dialer, dialer, event("sms", "Messages", "+14155550111"))
        val other = push(Product.Dialer, dialer, event("support", "Somewhere"))
        val refund = push(Product.Otp, otp, event("otp_refund", "Orders", "order-9"))
        assertEquals(listOf("Dialer_messages", "Dialer_support", "Otp_otp"), listOf(posted(Product.Dialer, sms), posted(Product.Dialer, other), posted(Product.Otp, refund)).map { it!!.channelId })
        tap(posted(Product.Dialer, sms)!!.contentIntent)
        waitFor("Send"); waitFor("+14155550111")
        tap(posted(Product.Dialer, other)!!.contentIntent)
        waitFor("Title support")
        SessionStore(context).clear(Product.Otp)
        tap(posted(Product.Otp, refund)!!.contentIntent)
        waitFor("Sign in")
        compose.onNodeWithText("OTP").assertIsSelected()
    }

    /**
     * A foreign binding, an unknown product or an id containing a slash enqueues no work at all.
     * An id the server doesn't know, or a session logged out between delivery and the run, still
     * ends in SUCCEEDED but posts nothing. The logged-out run never requests the event.
     */
    @Test fun pushesForAnotherBindingOrProductABadIdOrAGoneSessionAreDropped() {
        val binding = signedIn(Product.Dialer, dialer)
        val id = server.addPushEvent("Dialer", dialer, event("sms", "Messages", "+14155550111"))
        deliver("Dialer", id, "another-binding"); deliver("Fax", id, binding); deliver("Dialer", "$id/x", binding)
        assertTrue(work.getWorkInfosForUniqueWork("push-event-$id").get().isEmpty())
        val gone = UUID.randomUUID().toString()
        deliver("Dialer", gone, binding)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("push-event-$gone"))
        deliver("Dialer", id, binding)
        drive { api().logout(Product.Dialer) }
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("push-event-$id"))
        assertTrue(shown.allNotifications.isEmpty())
        assertTrue(server.requests.none { it.path == "/push/events/$id" })
    }

    /**
     * The incoming_sip push starts NativeCallService. The test then runs that service itself with
     * the started intent and waits for "Calling ready" before emitting an INVITE on the client's
     * socket flow. The ringing call takes the push's entity as its sourceId, so a cancel for sip-8
     * leaves it ringing and only sip-7 returns it to idle.
     */
    @Test fun anIncomingSipPushWakesCallingAndOnlyItsOwnCancelEndsTheRingingCall() {
        signedIn(Product.Dialer, dialer)
        push(Product.Dialer, dialer, event("incoming_sip", entity = "sip-7"))
        val started = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(NativeCallService::class.java.name, started.component!!.className)
        Robolectric.buildService(NativeCallService::class.java, started).create().startCommand(0, 1)
        drive { while (NativeCalls.status.value != "Calling ready") delay(10) }
        TelnyxClient.latest!!.socketResponseFlow.tryEmit(SocketResponse(SocketStatus.MESSAGERECEIVED,
            ReceivedMessageBody(SocketMethod.INVITE.methodName, InviteResponse(UUID.randomUUID(), "+14155550111"))))
        drive { while (NativeCalls.state.value.phase != "ringing") delay(10) }
        assertEquals("sip-7", NativeCalls.state.value.sourceId)
        push(Product.Dialer, dialer, event("call_cancelled", entity = "sip-8"))
        assertEquals("ringing", NativeCalls.state.value.phase)
        push(Product.Dialer, dialer, event("call_cancelled", entity = "sip-7"))
        assertEquals("idle", NativeCalls.state.value.phase)
    }

    /**
     * With install permission withheld, the forced-update button first opens the unknown-sources
     * settings. Once permission is granted and that request returns RESULT_OK, the verified file
     * is opened with ACTION_VIEW through the updates content URI.
     */
    @Test fun anUpdateIsDownloadedVerifiedAndHandedToTheInstallerOrItsPermission() {
        server.publishRelease(17, ByteArray(300_000) { it.toByte() })
        archive(17)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        scenario = launch()
        waitFor("Version 0.13.17 is required. Your account data stays in place.")
        compose.onNodeWithText("Update now").performClick()
        compose.waitUntil(10_000) { startedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        scenario.onActivity { val asked = shadowOf(it).nextStartedActivityForResult; shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, null) }
        val install = startedActivity()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.sydedex.app.updates/updates/next.apk", install.data.toString())
    }

    /**
     * With no release published, the check reports up to date, and a failed /release.json gives
     * the retry message. Each attempt publishes release 17, stubs the archive, checks and
     * downloads. A wrong checksum, versionCode 18 in the file, or a signature other than the
     * installed one each gives its own refusal, and only the all-matching case is verified and
     * kept.
     */
    @Test fun checksAndDownloadsRefuseWhatIsNotANewerVerifiedRelease() {
        val updates = AppUpdates(context)
        drive { updates.check() }
        assertEquals("You're up to date (0.12.3)", updates.status); assertFalse(updates.available)
        server.failNext(1, path = "/release.json")
        drive { updates.check() }
        assertEquals("Couldn't check for updates. Check your connection and retry.", updates.status)
        fun attempt(corrupt: Boolean = false, code: Int = 17, signature: String = "5eded0"): String {
            server.publishRelease(17, "release 17".toByteArray(), corruptSha = corrupt); archive(code, signature)
            drive { updates.check(); updates.download() }
            return updates.status
        }
        assertEquals("Update verification failed. Retry the download.", attempt(corrupt = true))
        assertEquals("Wrong application or version", attempt(code = 18))
        assertEquals("Update signing certificate doesn't match", attempt(signature = "bad0"))
        assertEquals("Verified. Ready to install.", attempt()); assertTrue(updates.hasDownload())
    }

    /**
     * AudioManager's MODE_IN_CALL is enough to defer the update: Update is disabled and the banner
     * hidden. Switching back to MODE_NORMAL brings the banner with no further step, so the app
     * re-checks the audio mode while the screen stays open.
     */
    @Test fun anUpdateWaitsWhileACallIsOnAndSaysSo() {
        server.publishRelease(17, "release 17".toByteArray())
        val audio = context.getSystemService(AudioManager::class.java)
        audio.mode = AudioManager.MODE_IN_CALL
        scenario = signIn(Product.Dialer, dialer)
        waitFor("Recents")
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.onNodeWithText("Updates").performClick()
        waitFor("Update deferred until your current task or OTP activation finishes.")
        compose.onNodeWithText("Update").assertIsNotEnabled()
        assertTrue(compose.onAllNodesWithText("App update available").fetchSemanticsNodes().isEmpty())
        audio.mode = AudioManager.MODE_NORMAL
        waitFor("App update available")
    }

    /**
     * Two failed profile reads show the reconnecting banner, then the read succeeds and the banner
     * clears. A send whose access check fails once shows the saved-session message, and the server
     * logs exactly one check-access request, so the write is not retried.
     */
    @Test fun aFailingReadShowsReconnectingUntilItSucceedsButAFailedWriteIsNotRetried() {
        server.failNext(2, path = "/users/profile")
        scenario = signIn(Product.Dialer, dialer)
        waitFor("Reconnecting…")
        waitFor("Recents")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Reconnecting…").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Messages").performClick()
        waitFor("Alex Rivers")
        compose.onAllNodesWithText("Alex Rivers")[0].performClick()
        waitFor("Send")
        compose.onNodeWithText("Message").performTextInput("See you at 3")
        server.failNext(1, path = "/messages/check-access")
        compose.onNodeWithText("Send").performClick()
        waitFor("Reconnecting. Your session is saved.")
        assertEquals(1, server.requests.count { it.path == "/messages/check-access" })
    }
}

/**
 * The Copy-code action. MainActivity's push effect shows a Toast after its requests, which needs the main thread that
 * effects resume on in the app, so this class queues effects on a test dispatcher instead of running them unconfined.
 * It runs in its own JVM (pom.xml): after other tests in the same JVM, such a rule does not get idle.
 */
@RunWith(RobolectricTestRunner::class)
class CopyCodeTest : PushTest(StandardTestDispatcher()) {
    /**
     * Tapping the Copy code action relaunches the activity with that action's intent. The activity
     * then POSTs the order as read, copies the delivered code to the clipboard and shows a toast.
     * The test polls for the POST because these effects wait on the queued dispatcher.
     */
    @Test fun copyCodeOpensTheOrderCopiesItsCodeAndMarksItRead() {
        signedIn(Product.Otp, otp)
        server.credit(otp, "5")
        val order = buy("187", "wa")
        server.deliverSms(order, "482913")
        val id = push(Product.Otp, otp, event("otp_code", "Orders", order))
        tap(posted(Product.Otp, id)!!.actions.single().actionIntent)
        until(20_000) { server.requests.any { it.path == "/orders/$order/read" && it.method == "POST" } }
        assertEquals("482913", context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast())
    }
}
