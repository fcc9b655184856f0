/*
 * Runs native phone calls over one of two transports, a SIP trunk through NativeSip or the Telnyx
 * WebRTC SDK, chosen by the "mode" field of the backend's /native/calling config, and mirrors each
 * call into a self-managed Android Telecom account. register sets up the transport for the
 * signed-in Dialer identity. incoming, answer, place and outgoingConnectionReady move the shared
 * state flow through the "ringing", "connecting" and "active" phases, and ended resets it to the
 * default view. All session data lives in this singleton's fields and flows, and its coroutines
 * run on the main dispatcher. Outgoing calls take two steps: place asks Telecom to place the call,
 * and outgoingConnectionReady creates the backend record and dials only after Telecom reports the
 * connection.
 */
package com.sydedex.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.telnyx.webrtc.sdk.Call
import com.telnyx.webrtc.sdk.TelnyxClient
import com.telnyx.webrtc.sdk.TokenConfig
import com.telnyx.webrtc.sdk.model.CallState
import com.telnyx.webrtc.sdk.model.SocketMethod
import com.telnyx.webrtc.sdk.model.SocketStatus
import com.telnyx.webrtc.sdk.verto.receive.InviteResponse
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

object NativeCalls {
    /**
     * User-facing text describing the calling service connection, updated as SIP connects or the
     * SDK logs in.
     */
    val status = MutableStateFlow("Calling service not connected")
    /**
     * Last error message to show the user; an empty string means no error, and place clears it
     * before each outgoing call.
     */
    val failure = MutableStateFlow("")
    /**
     * When true, an incoming call also brings NativeCallActivity to the front.
     */
    var mainVisible = false
    var callUiVisible = false
    /**
     * Snapshot of the single current call; ended replaces it with a default NativeCallView, which
     * every phase check then treats as idle.
     */
    val state = MutableStateFlow(NativeCallView())
    /**
     * SupervisorJob keeps one failing child, such as the socket observer, from cancelling the
     * others, and Main.immediate keeps every field write here on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Collector of the SDK socket events, replaced whenever a new TelnyxClient is created.
     */
    private var observer: Job? = null
    private var sdk: TelnyxClient? = null
    private var sip: NativeSip? = null
    /**
     * The SDK Call being answered or dialled, used for hold, DTMF, mute and the call control id
     * sent by action.
     */
    private var acceptedSdkCall: Call? = null
    /**
     * Collector of the current SDK call's state flow; observeSdk keeps at most one alive.
     */
    private var mediaState: Job? = null
    /**
     * Telecom connection for the current call, assigned from outside; connected activates it and
     * ended disconnects and destroys it.
     */
    var connection: Connection? = null
    /**
     * Set by the SDK LOGIN message and cleared on socket error or disconnect; place waits on it
     * for the voice_api route.
     */
    private var sdkReady = false
    /**
     * Stops register from overlapping itself and lets place wait until the current registration
     * attempt finishes.
     */
    private var joining = false
    /**
     * Error from the last register attempt; place's wait loop throws it at once instead of waiting
     * for the timeout.
     */
    private var registrationFailure: String? = null
    /**
     * Dialer identity the current transport was built for; incoming events for any other identity
     * are rejected.
     */
    private var owner: String? = null
    /**
     * Either "sip_trunk" or "voice_api" as returned by the config, or empty after logout.
     */
    private var route = ""
    /**
     * Caller number for SDK invites, taken from the config's phoneNumber.
     */
    private var sdkCaller = ""
    // Number waiting for Telecom to report the outgoing connection.
    private var pendingNumber = ""
    /**
     * Source id supplied by wake, copied into the next ringing call's sourceId and cleared by
     * ended.
     */
    private var pendingSipSource = ""

    /**
     * Registers the self-managed Telecom account on every call and returns its handle, so callers
     * never depend on a prior registration.
     */
    fun account(context: Context): PhoneAccountHandle {
        val account = PhoneAccountHandle(
            ComponentName(context, SydedexConnectionService::class.java),
            "sydedex-sip",
        )
        context.getSystemService(TelecomManager::class.java).registerPhoneAccount(
            PhoneAccount.builder(account, "Sydedex")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build(),
        )
        return account
    }

    /**
     * Fetches the calling config for the signed-in Dialer identity and brings up the matching
     * transport, tearing down the old one when the owner or mode changed. Passing push metadata
     * forces a fresh SDK connect that forwards it, even if already ready.
     */
    fun register(context: Context, metadata: String? = null) {
        if (joining) return
        val app = context.applicationContext
        // With no signed-in Dialer identity, nothing is registered and joining stays false.
        val expectedOwner = SessionStore(app).identity(Product.Dialer) ?: return
        joining = true
        registrationFailure = null
        scope.launch {
            try {
                val config = ServiceApi(SessionStore(app)).request(Product.Dialer, "/native/calling")
                // The identity is checked again after the network request because the user may
                // have signed out or switched accounts while it was pending.
                if (SessionStore(app).identity(Product.Dialer) != expectedOwner ||
                    !config.optBoolean("enabled")
                ) {
                    registrationFailure = "Your native calling route is not ready. Contact support."
                    // Only tears down when a transport was set up before, so a first failed
                    // attempt just records the error.
                    if (owner != null) logout(app)
                    return@launch
                }
                val nextRoute = config.getString("mode")
                // Skips reconnecting when the same owner and mode are already ready and there is
                // no push metadata to deliver.
                if (owner == expectedOwner && route == nextRoute && metadata == null &&
                    (sip?.ready == true || sdkReady)
                ) return@launch
                // A live call is never disturbed by a plain re-registration.
                if (state.value.phase in setOf("ringing", "connecting", "active") && metadata == null) return@launch
                // Changing owner or mode drops both transports, so the old account can no longer
                // receive calls.
                if (owner != expectedOwner || route != nextRoute) {
                    sip?.close()
                    sip = null
                    sdk?.disconnect()
                    sdk = null
                    observer?.cancel()
                    owner = expectedOwner
                    route = nextRoute
                    sdkReady = false
                }
                if (nextRoute == "sip_trunk") {
                    // A ready SIP connection is kept, and one that is not ready is closed and
                    // rebuilt.
                    if (sip?.ready != true) {
                        sip?.close()
                        // Callbacks: incoming rings only if the signed-in identity still matches
                        // owner, otherwise the dialog is hung up; the rest report media connected,
                        // call end and errors.
                        sip = NativeSip(app, config, { id, caller ->
                            if (SessionStore(app).identity(Product.Dialer) == owner) {
                                incoming(app, id, caller)
                            } else sip?.hangup()
                        }, ::connected, { ended(app) }, { failure.value = it })
                        sip?.connect()
                        status.value = "Connecting to SIP"
                    }
                } else if (nextRoute == "voice_api") {
                    sdkCaller = config.optString("phoneNumber")
                    if (sdk == null) {
                        observer?.cancel()
                        sdk = TelnyxClient(app)
                        // Routes socket events into call handling for as long as this client
                        // exists.
                        observer = scope.launch {
                            sdk!!.socketResponseFlow.collect { event ->
                                if (SessionStore(app).identity(Product.Dialer) != owner) {
                                    logout(app)
                                    return@collect
                                }
                                val message = event.data
                                when {
                                    event.status == SocketStatus.MESSAGERECEIVED &&
                                        message?.method == SocketMethod.LOGIN.methodName -> {
                                        sdkReady = true
                                        status.value = "Calling ready"
                                    }

                                    event.status == SocketStatus.MESSAGERECEIVED &&
                                        message?.method == SocketMethod.INVITE.methodName -> {
                                        // An INVITE whose result is not an InviteResponse is
                                        // ignored.
                                        val response = message.result as? InviteResponse ?: return@collect
                                        incoming(
                                            app,
                                            response.callId.toString(),
                                            response.callerIdNumber,
                                        )
                                    }

                                    event.status == SocketStatus.MESSAGERECEIVED &&
                                        message?.method == SocketMethod.BYE.methodName -> ended(app)

                                    // Losing the socket ends any call in progress, since no
                                    // signalling can reach it.
                                    event.status in setOf(SocketStatus.ERROR, SocketStatus.DISCONNECT) -> {
                                        sdkReady = false
                                        if (state.value.phase != "idle") ended(app)
                                    }
                                }
                            }
                        }
                    }
                    val fcmToken = PushWork.firebaseToken()
                    // Runs every time this branch is reached, so a push-driven register reconnects
                    // with its metadata and the current FCM token.
                    sdk!!.connect(
                        tokenConfig = TokenConfig(
                            sipToken = config.getString("token"),
                            sipCallerIDName = "Sydedex",
                            sipCallerIDNumber = config.optString("phoneNumber"),
                            fcmToken = fcmToken,
                            ringtone = null,
                            ringBackTone = null,
                            autoReconnect = true,
                        ),
                        txPushMetaData = metadata,
                    )
                }
            } catch (error: Exception) {
                // Recorded so a waiting place call can fail with this message.
                registrationFailure = error.message ?: "Calling service unavailable"
                if (state.value.phase != "idle") ended(app)
            } finally {
                // Runs on every exit, including the early returns, so a later register or place is
                // never blocked.
                joining = false
            }
        }
    }

    /**
     * Starts ringing for a new call, or rejects it when another call is already ringing,
     * connecting or active. A repeat notice carrying the id of the current call is ignored rather
     * than hung up.
     */
    private fun incoming(context: Context, id: String, caller: String) {
        if (state.value.phase in setOf("ringing", "connecting", "active")) {
            if (state.value.id != id) {
                if (route == "voice_api") runCatching { sdk?.endCall(UUID.fromString(id)) }
                else sip?.hangup()
            }
            return
        }
        state.value = NativeCallView(
            id = id,
            caller = caller.take(80),
            phase = "ringing",
            route = route,
            sourceId = pendingSipSource,
        )
        Log.i("SydedexNative", "Incoming call route=$route")
        AppWork.audioBusy = true
        // A Telecom failure is swallowed so the in-app ringing still proceeds.
        runCatching {
            val manager = context.getSystemService(TelecomManager::class.java)
            manager.addNewIncomingCall(account(context), Bundle().apply {
                putParcelable(
                    TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts("tel", caller, null),
                )
            })
        }
        NativeCallService.start(context)
        if (mainVisible) {
            context.startActivity(Intent(context, NativeCallActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK,
            ))
        }
    }

    /**
     * Entry point for a push that should wake the calling service; ignored while a call is in
     * progress.
     */
    fun wake(context: Context, metadata: String? = null, sourceId: String = "") {
        if (state.value.phase in setOf("ringing", "connecting", "active")) return
        // Stored before the sign-in check, and cleared again only by ended.
        pendingSipSource = sourceId
        if (SessionStore(context).identity(Product.Dialer) == null) return
        NativeCallService.start(context, metadata)
    }

    /**
     * Answers only a ringing call and only with microphone permission, returning silently
     * otherwise.
     */
    fun answer(context: Context) {
        val call = state.value
        if (call.phase != "ringing") return
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        state.value = call.copy(phase = "connecting")
        NativeCallService.command(context, "answer")
        if (route == "sip_trunk") {
            sip?.answer()
        } else {
            runCatching {
                // The id must parse as a UUID for the SDK route; a parse or accept failure ends
                // the call.
                val answered = sdk?.acceptCall(UUID.fromString(call.id), call.caller)
                acceptedSdkCall = answered
                observeSdk(context, answered)
            }.onFailure { ended(context) }
        }
    }

    /**
     * Starts an outgoing call. Every precondition failure throws an IllegalStateException whose
     * message is meant for the user.
     */
    suspend fun place(context: Context, raw: String) {
        val number = SipProtocol.dialNumber(raw)
        val app = context.applicationContext
        if (ContextCompat.checkSelfPermission(app, android.Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) error("Allow microphone access to place a call.")
        if (state.value.phase != "idle") error("End the current call before starting another.")
        val expectedOwner = SessionStore(app).identity(Product.Dialer)
            ?: error("Sign in to your calling account.")
        register(app)
        // Polls every 100 ms for up to 20 seconds until registration has finished and the chosen
        // transport is ready, then throws a timeout.
        withTimeout(20_000) {
            while (joining || !(if (route == "sip_trunk") sip?.ready == true else sdkReady)) {
                registrationFailure?.let { error(it) }
                delay(100)
            }
        }
        // Rejects the call if the account changed, registration bound another owner, or a call
        // arrived while waiting.
        if (SessionStore(app).identity(Product.Dialer) != expectedOwner ||
            owner != expectedOwner || state.value.phase != "idle"
        ) error("Your calling session changed. Try again.")
        // Consumed by outgoingConnectionReady once Telecom creates the outgoing connection.
        pendingNumber = number
        failure.value = ""
        // Temporary id, later replaced by the SIP dialog id or the SDK call id.
        val id = UUID.randomUUID().toString()
        state.value = NativeCallView(
            id = id,
            caller = number,
            phase = "connecting",
            route = route,
            outgoing = true,
        )
        AppWork.audioBusy = true
        try {
            val manager = app.getSystemService(TelecomManager::class.java)
            val account = account(app)
            NativeCallService.start(app)
            manager.placeCall(
                Uri.fromParts("tel", number, null),
                Bundle().apply {
                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
                },
            )
            app.startActivity(Intent(app, NativeCallActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK,
            ))
        } catch (e: Exception) {
            // Clears the connecting state so the user can try again.
            ended(app)
            throw IllegalStateException(
                "Android could not start the call. Check calling permissions.",
                e,
            )
        }
    }

    /**
     * Second half of an outgoing call: creates the backend call record, then dials on the active
     * transport and swaps in the real call id.
     */
    fun outgoingConnectionReady(context: Context) {
        val number = pendingNumber
        if (number.isBlank() || !state.value.outgoing || state.value.phase != "connecting") return
        // Cleared immediately so a repeated Telecom report cannot dial the same number twice.
        pendingNumber = ""
        scope.launch {
            try {
                // Captured so a call that ends while the record request is pending is not dialled.
                val callId = state.value.id
                val response = ServiceApi(SessionStore(context)).request(
                    Product.Dialer,
                    "/calls",
                    JSONObject()
                        .put("number", number)
                        .put("type", "outgoing")
                        .put("status", "Calling"),
                )
                val call = response.getJSONObject("call")
                if (state.value.id != callId) return@launch
                val recordId = call.getString("_id")
                NativeCallService.command(context, "answer")
                if (route == "sip_trunk") {
                    val dialogId = sip?.dial(number) ?: error("SIP connection is unavailable")
                    state.value = state.value.copy(id = dialogId, recordId = recordId)
                } else {
                    if (!sdkReady || sdkCaller.isBlank()) {
                        error("Your SDK calling credentials are not ready.")
                    }
                    val invite = sdk!!.newInvite(
                        "Sydedex",
                        sdkCaller,
                        number,
                        Base64.encodeToString(recordId.toByteArray(), Base64.NO_WRAP),
                    )
                    acceptedSdkCall = invite
                    state.value = state.value.copy(id = invite.callId.toString(), recordId = recordId)
                    observeSdk(context, invite)
                }
            } catch (e: Exception) {
                failure.value = e.message ?: "Could not place this call"
                ended(context)
            }
        }
    }

    /**
     * Follows an SDK call's state: ACTIVE marks the call connected and clears held and busy, HELD
     * sets held, and DONE or ERROR ends the call. A null call starts no collection.
     */
    private fun observeSdk(context: Context, call: Call?) {
        mediaState?.cancel()
        mediaState = scope.launch {
            call?.callStateFlow?.collect { callState ->
                when (callState) {
                    CallState.ACTIVE -> {
                        connected()
                        state.value = state.value.copy(held = false, busy = false)
                    }
                    CallState.HELD -> state.value = state.value.copy(held = true, busy = false)
                    is CallState.DONE, CallState.ERROR -> ended(context)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Toggles hold on an active call, with busy blocking a second toggle until the first settles.
     * Over SIP, a call not held asks for hold, and success sets held while failure leaves it
     * unchanged and reports the error. On the SDK route, busy clears only when a later ACTIVE or
     * HELD state arrives.
     */
    fun hold() {
        val current = state.value
        if (current.phase != "active" || current.busy) return
        state.value = current.copy(busy = true)
        if (route == "sip_trunk") {
            sip?.hold(!current.held) { result ->
                scope.launch {
                    // Drops a late result if the call changed in the meantime.
                    if (state.value.id != current.id) return@launch
                    state.value = state.value.copy(
                        held = if (result.isSuccess) !current.held else current.held,
                        busy = false,
                    )
                    result.exceptionOrNull()?.message?.let { failure.value = it }
                }
            }
        } else {
            runCatching { acceptedSdkCall?.onHoldUnholdPressed(UUID.fromString(current.id)) }
                .onFailure {
                    state.value = state.value.copy(busy = false)
                    failure.value = "Could not change hold state."
                }
        }
    }

    fun digit(value: String) {
        // Accepts exactly one character from 0-9, * or #, and only on an active call that is not
        // on hold.
        if (state.value.phase != "active" || state.value.held || !value.matches(Regex("[0-9*#]"))) return
        if (route == "sip_trunk") sip?.digit(value)
        else runCatching { acceptedSdkCall?.dtmf(UUID.fromString(state.value.id), value) }
    }

    /**
     * Sends a server-side call control request identified by SIP dialog id or SDK control id and
     * updates local recording flags from the result.
     */
    suspend fun action(context: Context, path: String, number: String? = null): JSONObject {
        val call = state.value
        if (call.phase != "active") error("Connect the call before using this control.")
        val body = JSONObject()
            .put("route", call.route)
            .apply {
                if (call.route == "sip_trunk") put("dialogId", call.id)
                else put("controlId", acceptedSdkCall?.telnyxCallControlId ?: "")
            }
        number?.let { body.put("number", SipProtocol.dialNumber(it)) }
        val response = ServiceApi(SessionStore(context)).request(
            Product.Dialer,
            "/native/calls/$path",
            body,
        )
        // A transfer returns before the ended check, since the call may leave this device.
        if (path == "transfer") return response
        if (state.value.id != call.id) error("The call ended.")
        if (path == "resolve") {
            state.value = state.value.copy(
                recording = response.optBoolean("recording"),
                recordId = response.optString("recordId"),
            )
        }
        // "record/start" sets recording to true and any other "record/" path sets it to false.
        if (path.startsWith("record/")) state.value = state.value.copy(recording = path.endsWith("start"))
        return response
    }

    /**
     * Marks the call active both in the app state and in Telecom.
     */
    private fun connected() {
        Log.i("SydedexNative", "Call media connected")
        state.value = state.value.copy(phase = "active")
        connection?.setActive()
    }

    /**
     * Local state is reset even if the transport hangup fails.
     */
    fun hangup(context: Context) {
        if (route == "sip_trunk") sip?.hangup()
        else runCatching { sdk?.endCall(UUID.fromString(state.value.id)) }
        ended(context)
    }

    /**
     * The muted flag changes even if the SDK call rejects the request.
     */
    fun mute(value: Boolean) {
        if (route == "sip_trunk") sip?.mute(value)
        else runCatching { acceptedSdkCall?.setMuteState(value) }
        state.value = state.value.copy(muted = value)
    }

    fun speaker(value: Boolean) {
        runCatching {
            connection?.setAudioRoute(
                if (value) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE,
            )
        }
        state.value = state.value.copy(speaker = value)
    }

    /**
     * Returns every piece of per-call state to idle and stops the call service; it is safe to call
     * when nothing is active. Telecom is always told the disconnect came from the remote side.
     */
    fun ended(context: Context) {
        pendingNumber = ""
        pendingSipSource = ""
        acceptedSdkCall = null
        mediaState?.cancel()
        mediaState = null
        connection?.setDisconnected(DisconnectCause(DisconnectCause.REMOTE))
        connection?.destroy()
        connection = null
        state.value = NativeCallView()
        AppWork.audioBusy = false
        context.stopService(Intent(context, NativeCallService::class.java))
    }

    /**
     * Tears down both transports and the socket observer and forgets owner and route, so the next
     * register rebuilds everything.
     */
    fun logout(context: Context) {
        sip?.close()
        sip = null
        runCatching {
            sdk?.disablePushNotification()
            sdk?.disconnect()
        }
        sdk = null
        observer?.cancel()
        owner = null
        route = ""
        sdkReady = false
        ended(context)
    }

    // Returns false only when the push carries no call metadata.
    fun providerPush(context: Context, data: Map<String, String>, sentAt: Long): Boolean {
        val metadata = data["metadata"] ?: return false
        // A push for a signed-out user, or one sent more than 90,000 ms ago, is consumed without
        // waking, so a push sent 100 s ago is dropped.
        if (SessionStore(context).identity(Product.Dialer) == null ||
            System.currentTimeMillis() - sentAt > 90_000
        ) return true
        val parsed = runCatching { JSONObject(metadata) }.getOrNull() ?: return true
        val callId = parsed.optString("call_id")
        // Metadata without a UUID call_id, or longer than 8,000 characters, is dropped.
        if (runCatching { UUID.fromString(callId) }.isFailure || metadata.length > 8_000) return true
        val message = data["message"].orEmpty()
        // Missed or picked-up notices only end the call they name and never wake the service.
        if (message.contains("missed", ignoreCase = true) || message.contains("picked", ignoreCase = true)) {
            if (state.value.id == callId) ended(context)
            return true
        }
        wake(context, metadata)
        return true
    }
}
