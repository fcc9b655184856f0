/*
 * Runs a SIP user agent over a WebSocket: it registers the account, rings and answers incoming
 * INVITEs with a WebRTC peer connection, and handles the in-dialog requests and responses of that
 * call. Outgoing calls are handed to NativeOutgoingSip, and every non-registration message is
 * first offered to the current outgoing call and then to recently ended ones. Socket and WebRTC
 * callbacks are relaunched on one main-thread scope, so all fields are changed from a single
 * thread. The expected order is connect, then registration (with one digest retry on 401), then
 * incoming or dial, then answer, hold, transfer, digit or hangup, and finally close, which tears
 * everything down. Hold and transfer share one pending-action slot, so only one of them can be in
 * flight at a time.
 */
package com.sydedex.app

import android.content.Context
import android.util.Log
import com.telnyx.webrtc.lib.AudioSource
import com.telnyx.webrtc.lib.AudioTrack
import com.telnyx.webrtc.lib.DataChannel
import com.telnyx.webrtc.lib.IceCandidate
import com.telnyx.webrtc.lib.MediaConstraints
import com.telnyx.webrtc.lib.MediaStream
import com.telnyx.webrtc.lib.PeerConnection
import com.telnyx.webrtc.lib.PeerConnectionFactory
import com.telnyx.webrtc.lib.SdpObserver
import com.telnyx.webrtc.lib.SessionDescription
import com.telnyx.webrtc.lib.audio.JavaAudioDeviceModule
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * incoming receives the Call-ID and caller name of a new INVITE. active fires once media is
 * connected and the ACK has arrived. ended fires after every call teardown and also when
 * registration authentication fails. failure receives the reason an outgoing call ended.
 */
class NativeSip(
    private val context: Context,
    private val config: JSONObject,
    private val incoming: (String, String) -> Unit,
    internal val active: () -> Unit,
    private val ended: () -> Unit,
    private val failure: (String) -> Unit = {}
) {
    // A parsed SIP message: the start line, headers keyed by lowercase name, and the raw body.
    data class Message(val start: String, val headers: Map<String, String>, val body: String) {
        /**
         * Lowercases the requested name so any casing matches the stored keys; a missing header
         * yields an empty string, not null.
         */
        fun header(name: String) = headers[name.lowercase()].orEmpty()
    }

    // SupervisorJob keeps one failing coroutine from cancelling the timers and negotiations
    // running beside it. Main.immediate runs a launch inline when already on the main thread.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // The 20-second WebSocket ping makes OkHttp fail the socket when the server stops answering.
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private val user = config.getString("sipUsername")
    private val password = config.getString("sipPassword")
    private val domain = config.getString("sipDomain")
    private val uri = "$user@$domain"
    // tag is the From tag for every REGISTER. registration is the shared Call-ID that receive uses
    // to tell registration responses from call traffic.
    private val tag = UUID.randomUUID().toString().take(12)
    private val registration = UUID.randomUUID().toString()
    internal var socket: WebSocket? = null
    private var factory: PeerConnectionFactory? = null
    internal var pc: PeerConnection? = null
    private var module: JavaAudioDeviceModule? = null
    private var audioSource: AudioSource? = null
    private var audio: AudioTrack? = null
    // The INVITE of the current incoming call; non-null means a call is ringing or in progress.
    internal var invite: Message? = null
    // The last 200 response that carried SDP, resent verbatim when the same INVITE is
    // retransmitted.
    internal var response = ""
    internal var registered = false
    private var answered = false
    internal var acknowledged = false
    internal var registerTimer: Job? = null
    internal var closed = false
    // CSeq for REGISTER requests; each register call consumes one value.
    private var cseq = 1
    // Digest Authorization value computed from a 401 challenge; it is cleared after a 200, so each
    // refresh is challenged again.
    private var auth = ""
    private var localTag = ""
    private var remoteTarget = ""
    // CSeq for requests this side sends inside the incoming call's dialog; it is reset to 1 for
    // each new call.
    private var localSequence = 1
    private var localHeld = false
    private var localMuted = false
    // The ACK sent for the last accepted re-INVITE and its CSeq, kept so a retransmitted 2xx gets
    // the same ACK.
    private var lastDialogAckSequence = 0
    private var lastDialogAck = ""
    private var dialogTimer: Job? = null
    // Callback of the pending hold or transfer. While it is non-null, new hold or transfer
    // requests fail immediately and a remote re-INVITE gets 491.
    private var dialogResult: ((Result<Unit>) -> Unit)? = null
    // Together, these form the CSeq value, such as "3 INVITE", that a response must carry to
    // settle the pending action.
    private var pendingMethod = ""
    private var pendingSequence = 0
    // The hold state requested by the pending re-INVITE; it becomes localHeld only after the
    // answer is applied.
    private var pendingHold = false
    // Set while a remote re-INVITE is being answered, so an overlapping one is refused.
    private var renegotiating = false
    internal var outgoing: NativeOutgoingSip? = null

    // Ended outgoing calls by Call-ID with their expiry time, so late messages still reach them.
    private val lateOutgoing = LinkedHashMap<String, Pair<Long, NativeOutgoingSip>>()

    // True only after a 200 to REGISTER and before close.
    val ready get() = registered && !closed

    // Each listener callback is relaunched on scope, and `.let { }` turns the returned Job into
    // Unit to fit the override signatures. The require checks run before the socket is created, so
    // a failure throws from connect without opening anything.
    fun connect() {
        val server = config.getString("")
        require(server.startsWith(""))
        require(Regex("").matches(user))
        socket = http.newWebSocket(
            Request.Builder().url(server).header("Sec-WebSocket-Protocol", "").build(),
            object : WebSocketListener() {
                // The first REGISTER goes out as soon as the socket opens.
                override fun onOpen(webSocket: WebSocket, response: Response) = scope.launch { register() }.let { }
                // Frames that parse returns null for are dropped silently.
                override fun onMessage(webSocket: WebSocket, text: String) =
                    scope.launch { parse(text)?.let(::receive) }.let { }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = scope.launch { handleSocketFailure(webSocket) }.let { }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = scope.launch { handleSocketClosed(webSocket) }.let { }
            }
        )
    }

    // Does nothing before connect or after close, when no socket exists.
    internal fun send(text: String) {
        socket?.send(text)
    }

    // Expires defaults to 300 seconds, and close passes 0 to remove the binding. The Authorization
    // header is added only when a 401 challenge has already been answered.
    private fun register(expires: Int = 300) {
        val sequence = cseq++
        val branch = UUID.randomUUID()
        val authLine = if (auth.isBlank()) "" else "Authorization: $auth\r\n"
        send(
            "REGISTER $uri$tag.invalid;branch=z9hG4bK$branch;rport\r\n" +
                "Max-Forwards: 70\r\nFrom: <$uri>;tag=$tag$uri>\r\nCall-ID: $registration$sequence REGISTER\r\nContact: <$uri;transport=ws>\r\n" +
                "Expires: $expires\r\n$authLine" +
                "User-Agent: Corvane-Android\r\nContent-Length: 0\r\n\r\n"
        )
    }

    // Computes the digest for the REGISTER method against the account URI, using the stored
    // username and password.
    private fun digest(challenge: String): String = SipProtocol.digest(challenge, user, password, "REGISTER", uri)

    // Starts an outgoing call only when registered and no incoming or outgoing call exists; the
    // result is the outgoing call's id.
    fun dial(number: String): String {
        check(ready && invite == null && outgoing == null) { "The calling service is not ready, or another call is active." }
        val normalized = SipProtocol.dialNumber(number)
        // lateinit lets the end callback compare the current outgoing call against the very object
        // it belongs to.
        lateinit var next: NativeOutgoingSip
        next = NativeOutgoingSip(
            context,
            config,
            normalized,
            ::send,
            active
        ) { reason ->
            if (outgoing === next) {
                // An ended call stays reachable by its id for 32 seconds, so late responses or
                // requests on its Call-ID are still handled by it.
                lateOutgoing[next.id] = (System.currentTimeMillis() + 32_000) to next
                // The map keeps insertion order, so the oldest entry goes first. For example,
                // ending a fifth call while four are kept evicts the earliest one.
                while (lateOutgoing.size > 4) lateOutgoing.remove(lateOutgoing.keys.first())
                outgoing = null
                if (reason != null) failure(reason)
                ended()
            }
        }
        outgoing = next
        next.start()
        return next.id
    }

    // Builds a request inside the incoming call's dialog from the stored INVITE, and throws when
    // no call exists. The copied header gains localTag unless it already has a tag, matching the
    // tag used in replies. Content-Length counts UTF-8 bytes, not characters.
    private fun dialogRequest(method: String, body: String, contentType: String, extra: String, sequence: Int): String {
        val call = invite ?: throw IllegalStateException("No active call")
        val to = call.header("").let { if (it.contains(";tag=")) it else "$it;tag=$localTag" }
        val branch = UUID.randomUUID()
        val type = if (contentType.isBlank()) "" else "Content-Type: $contentType\r\n"
        return "$method $remoteTarget$tag.invalid;branch=z9hG4bK$branch;rport\r\n" +
            "Max-Forwards: 70\r\nFrom: $to${call.header("from")}\r\nCall-ID: ${call.header("call-id")}$sequence $method\r\n" +
            "Contact: <$uri;transport=ws>\r\n$extra${type}Content-Length: ${body.toByteArray().size}\r\n\r\n$body"
    }

    // Clears the timer, the callback slot and pendingMethod before invoking the callback, so the
    // callback can start a new action. When nothing is pending, it only resets these fields.
    private fun completeDialog(result: Result<Unit>) {
        dialogTimer?.cancel()
        dialogTimer = null
        val done = dialogResult
        dialogResult = null
        pendingMethod = ""
        done?.invoke(result)
    }

    // Needs an answered call with a peer connection and no pending action. For hold it rewrites
    // sendrecv to sendonly in a fresh offer; for resume it does the reverse. The offer is then set
    // locally and sent as a re-INVITE. localHeld changes only when the 2xx answer is applied in
    // receive.
    fun hold(value: Boolean, done: (Result<Unit>) -> Unit) {
        outgoing?.let { return it.hold(value, done) }
        val connection = pc
        if (!answered || connection == null || dialogResult != null) return done(Result.failure(IllegalStateException("Call is not ready")))
        dialogResult = done
        pendingHold = value
        connection.createOffer(object : Observer() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) return completeDialog(Result.failure(IllegalStateException("Hold negotiation failed")))
                val direction = if (value) "a=sendonly" else "a=sendrecv"
                val replaced = if (value) "a=sendrecv" else "a=sendonly"
                val offer = SessionDescription(SessionDescription.Type.OFFER, sdp.description.replace(replaced, direction))
                connection.setLocalDescription(object : Observer() {
                    override fun onSetSuccess() = scope.launch {
                        // The call may have ended, or the action may have timed out, while the
                        // local description was being set; then nothing is sent.
                        if (pc !== connection || invite == null || dialogResult == null) return@launch
                        pendingMethod = "INVITE"
                        pendingSequence = localSequence++
                        send(dialogRequest("INVITE", connection.localDescription.description, "application/sdp", "", pendingSequence))
                        // A matching response reaches completeDialog first and cancels this
                        // 12-second timer.
                        dialogTimer = scope.launch {
                            delay(12_000)
                            completeDialog(Result.failure(IllegalStateException("Hold response timed out")))
                        }
                    }.let { }
                    override fun onSetFailure(error: String?) = scope.launch {
                        completeDialog(Result.failure(IllegalStateException("Hold negotiation failed")))
                    }.let { }
                }, offer)
            }
            override fun onCreateFailure(error: String?) =
                scope.launch { completeDialog(Result.failure(IllegalStateException("Hold offer was not created"))) }.let { }
        }, MediaConstraints())
    }

    // Accepts only 8 to 15 digits and requires an answered call with no pending action. It sends a
    // REFER whose Refer-To points at the number on the account's domain, and the action succeeds
    // on any 2xx or fails after 12 seconds.
    fun transfer(number: String, done: (Result<Unit>) -> Unit) {
        outgoing?.let { return it.transfer(number, done) }
        if (!Regex("[0-9]{8,15}").matches(number) || !answered || dialogResult != null) {
            return done(Result.failure(IllegalStateException("Call is not ready")))
        }
        dialogResult = done
        pendingMethod = "REFER"
        pendingSequence = localSequence++
        send(dialogRequest("REFER", "", "", "Refer-To: <sip:$number@$domain>\r\nReferred-By: <$uri>\r\n", pendingSequence))
        dialogTimer = scope.launch {
            delay(12_000)
            completeDialog(Result.failure(IllegalStateException("Transfer response timed out")))
        }
    }

    // Takes exactly one character from 0-9, * or #, and ignores the digit before the call is
    // answered. The tone is inserted on the first audio sender, with 160 ms duration and 80 ms
    // gap.
    fun digit(tone: String) {
        outgoing?.let { return it.digit(tone) }
        if (!answered || !Regex("[0-9*#]").matches(tone)) return
        pc?.senders?.firstOrNull { it.track()?.kind() == "audio" }?.dtmf()?.insertDtmf(tone, 160, 80)
    }

    // Rejects text over 100,000 characters or with no blank line ending the headers. Repeated Via
    // headers are joined with "\r\nVia: " so replies echo all of them in order; other repeated
    // headers keep the last value.
    private fun parse(text: String): Message? {
        if (text.length > 100_000 || "\r\n\r\n" !in text) return null
        val parts = text.substringBefore("\r\n\r\n").split("\r\n")
        val headers = LinkedHashMap<String, String>()
        parts.drop(1).forEach { line ->
            val key = line.substringBefore(':').lowercase()
            // A line without a colon is stored with an empty value.
            val value = line.substringAfter(':', "").trim()
            headers[key] = if (key == "via" && headers.containsKey(key)) "${headers[key]}\r\nVia: $value" else value
        }
        // A missing or non-numeric Content-Length counts as 0.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val body = text.substringAfter("\r\n\r\n")
        // A body shorter in bytes than Content-Length means a truncated frame and yields null. For
        // example, Content-Length 10 with an 8-byte body returns null.
        if (contentLength < 0 || body.toByteArray().size < contentLength) return null
        return Message(parts[0], headers, body)
    }

    // Call traffic goes first to the active outgoing call and then to a late one, after expired
    // entries are pruned. Requests are dispatched by method, responses on call dialogs settle the
    // pending hold or transfer, and the rest are treated as registration responses.
    private fun receive(m: Message) {
        if (m.header("call-id") != registration) {
            lateOutgoing.entries.removeAll { it.value.first < System.currentTimeMillis() }
            if (outgoing?.handle(m) == true) return
            if (lateOutgoing[m.header("call-id")]?.second?.handle(m) == true) return
        }
        if (!m.start.startsWith("")) {
            val method = m.start.substringBefore(' ')
            // Requests are ignored until registration has succeeded.
            if (!registered) return
            when (method) {
                "OPTIONS" -> return reply(m, 200)
                "INVITE" -> {
                    // The request-URI, the second token of the start line.
                    val target = m.start.substringAfter(' ').substringBefore(' ')
                    // An INVITE from another Call-ID gets 486. The current call gets 180 again
                    // until it is answered. After answer, the same CSeq is a retransmission and
                    // receives the stored 200, while a new CSeq is a re-INVITE.
                    if (outgoing != null) return reply(m, 486)
                    if (invite != null) {
                        if (m.header("call-id") != invite?.header("call-id")) return reply(m, 486)
                        if (!answered) return reply(m, 180)
                        return if (m.header("cseq") == invite?.header("cseq")) send(response) else renegotiate(m)
                    }
                    // Media-type parameters after ';' are ignored when checking for SDP.
                    if (!target.startsWith("$user@") || m.header("content-type").substringBefore(';') != "application/sdp") return reply(m, 488)
                    // A new call resets the dialog counters and ACK memory, and gets a fresh local
                    // tag.
                    invite = m
                    localSequence = 1
                    lastDialogAckSequence = 0
                    lastDialogAck = ""
                    localTag = UUID.randomUUID().toString().take(12)
                    remoteTarget = Regex("").find(m.header("contact"))?.groupValues?.get(1).orEmpty()
                    // Clearing invite on this rejection lets the next INVITE be treated as a new
                    // call.
                    if (!remoteTarget.startsWith("") && !remoteTarget.startsWith("sips:")) return reply(m, 488).also { invite = null }
                    // 100 and then 180 are sent before the app is told about the call.
                    reply(m, 100)
                    reply(m, 180)
                    // The caller name is cut to 80 characters, with a fallback when nothing
                    // matches.
                    val caller = Regex("").find(m.header("from"))?.groupValues?.get(1)?.take(80) ?: "Unknown caller"
                    return incoming(m.header("call-id"), caller)
                }
                "ACK" -> {
                    // Only an ACK for the current, already answered call counts.
                    if (!answered || m.header("call-id") != invite?.header("call-id")) return
                    acknowledged = true
                    // If ICE is already up, active fires here; otherwise the ICE callback fires it
                    // later. Whichever of the two happens second triggers it.
                    if (pc?.iceConnectionState() in listOf(PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED)) active()
                    return
                }
                "CANCEL" -> {
                    // The CANCEL itself gets 200. Only an unanswered call also gets 487 on the
                    // original INVITE and is torn down; after answer, the call continues.
                    if (m.header("call-id") != invite?.header("call-id")) return reply(m, 481)
                    reply(m, 200)
                    if (!answered) {
                        invite?.let { reply(it, 487) }
                        finish()
                    }
                    return
                }
                "BYE" -> {
                    if (m.header("call-id") != invite?.header("call-id")) return reply(m, 481)
                    reply(m, 200)
                    finish()
                    return
                }
                "NOTIFY" -> return reply(
                    m,
                    if (m.header("call-id") == invite?.header("call-id")) 200 else 481
                )
                else -> return reply(m, 501)
            }
        }
        if (m.header("call-id") != registration) {
            // A repeated final response to an acknowledged re-INVITE gets the same ACK again.
            if (m.header("call-id") == invite?.header("call-id") && m.header("cseq") == "$lastDialogAckSequence INVITE" &&
                m.start.startsWith("") && lastDialogAck.isNotBlank()
            ) return send(lastDialogAck)
            // Only a response whose CSeq equals the pending "sequence method" passes, such as "3
            // INVITE" when pendingSequence is 3. Responses with a status below 200 reach no branch
            // below, so they leave the timer running.
            if (m.header("call-id") != invite?.header("call-id") || m.header("cseq") != "$pendingSequence $pendingMethod") return
            val code = m.start.split(' ').getOrNull(1)?.toIntOrNull() ?: return
            // A 2xx to a hold re-INVITE first applies the answer. Then it sends an ACK with the
            // same CSeq, stores that ACK for retransmissions, and only then applies the new hold
            // state.
            if (code in 200..299 && pendingMethod == "INVITE") {
                pc?.setRemoteDescription(object : Observer() {
                    override fun onSetSuccess() = scope.launch {
                        if (invite == null) return@launch
                        lastDialogAckSequence = pendingSequence
                        lastDialogAck = dialogRequest("ACK", "", "", "", pendingSequence)
                        send(lastDialogAck)
                        localHeld = pendingHold
                        // The microphone track is enabled only when the call is neither muted nor
                        // held.
                        audio?.setEnabled(!localMuted && !localHeld)
                        completeDialog(Result.success(Unit))
                    }.let { }
                    override fun onSetFailure(error: String?) = scope.launch {
                        completeDialog(Result.failure(IllegalStateException("Hold negotiation failed")))
                    }.let { }
                }, SessionDescription(SessionDescription.Type.ANSWER, m.body))
                return
            }
            if (code in 200..299) return completeDialog(Result.success(Unit))
            // Any status of 300 or more fails the action, and a rejected re-INVITE also hangs up
            // the call.
            if (code >= 300) {
                completeDialog(Result.failure(IllegalStateException("Call action rejected ($code)")))
                if (m.header("cseq").endsWith(" INVITE")) hangup()
            }
            return
        }
        val status = m.start.split(' ').getOrNull(1) ?: return
        // A 401 received after credentials were already sent means authentication failed, and
        // ended fires. A challenge the digest cannot handle also fires ended. Otherwise REGISTER
        // is retried with the new Authorization value.
        if (status == "401") {
            if (auth.isNotBlank()) return ended()
            auth = runCatching { digest(m.header("www-authenticate")) }.onFailure { ended() }.getOrNull() ?: return
            register()
        } else if (status == "200") {
            Log.i("CorvaneNative", "SIP registered")
            // Refreshing after 240 seconds stays ahead of the 300-second expiry. Each refresh
            // starts without credentials, because auth is cleared here.
            registered = true
            auth = ""
            registerTimer?.cancel()
            registerTimer = scope.launch {
                delay(240_000)
                register()
            }
        }
    }

    // Codes missing from the table, such as 491, get the phrase "Failure". Via, From, Call-ID and
    // CSeq are copied from the request. Except on 100, the copied header gains localTag when it
    // has no tag, so all responses of a call share one tag.
    private fun reply(m: Message, code: Int, sdp: String = "") {
        val phrase = mapOf(100 to "Trying", 180 to "Ringing", 200 to "", 486 to "Busy Here", 487 to "Request Terminated",
            488 to "Not Acceptable Here", 481 to "Call Does Not Exist", 501 to "Not Implemented")[code] ?: "Failure"
        val to = m.header("").let { if (it.contains(";tag=") || code == 100) it else "$it;tag=$localTag" }
        val content = if (sdp.isBlank()) "" else "Content-Type: application/sdp\r\n"
        val built = "$code $phrase\r\nVia: ${m.header("via")}\r\nFrom: ${m.header("from")}$to\r\nCall-ID: ${m.header("call-id")}" +
            "${m.header("cseq")}\r\nContact: <$uri;transport=ws>\r\n$content" +
            "Content-Length: ${sdp.toByteArray().size}\r\n\r\n$sdp"
        send(built)
        // Only a 200 with SDP is remembered, since that is the response repeated for retransmitted
        // INVITEs.
        if (code == 200 && sdp.isNotBlank()) response = built
    }

    // Answers a remote re-INVITE and replies 491 while another renegotiation or a local hold or
    // transfer is pending. It applies the remote offer, creates an answer and sets it locally,
    // allowing up to 7 seconds for each step. Set failures never complete their deferred, so they
    // end through the timeout. Any exception or timeout produces 488.
    private fun renegotiate(message: Message) {
        if (renegotiating || dialogResult != null) return reply(message, 491)
        renegotiating = true
        scope.launch {
            try {
                val connection = pc ?: error("Call ended")
                require(message.body.isNotBlank())
                val remote = CompletableDeferred<Unit>()
                connection.setRemoteDescription(object : Observer() {
                    override fun onSetSuccess() =
                        scope.launch { if (!remote.isCompleted) remote.complete(Unit) }.let { }
                    override fun onSetFailure(error: String?) {}
                }, SessionDescription(SessionDescription.Type.OFFER, message.body))
                withTimeout(7_000) { remote.await() }
                val answer = CompletableDeferred<SessionDescription>()
                connection.createAnswer(object : Observer() {
                    override fun onCreateSuccess(sdp: SessionDescription?) = scope.launch {
                        if (sdp != null && !answer.isCompleted) answer.complete(sdp)
                        else if (!answer.isCompleted) answer.completeExceptionally(IllegalStateException())
                    }.let { }
                    override fun onCreateFailure(error: String?) = scope.launch {
                        if (!answer.isCompleted) answer.completeExceptionally(IllegalStateException(error))
                    }.let { }
                }, MediaConstraints())
                val local = CompletableDeferred<Unit>()
                val description = withTimeout(7_000) { answer.await() }
                connection.setLocalDescription(object : Observer() {
                    override fun onSetSuccess() =
                        scope.launch { if (!local.isCompleted) local.complete(Unit) }.let { }
                    override fun onSetFailure(error: String?) {}
                }, description)
                withTimeout(7_000) { local.await() }
                // If the call ended or changed during the waits, no reply is sent.
                if (pc !== connection || invite?.header("call-id") != message.header("call-id")) return@launch
                reply(message, 200, connection.localDescription.description)
            } catch (_: Exception) {
                reply(message, 488)
            } finally {
                // Cleared on every path, so the next re-INVITE is accepted.
                renegotiating = false
            }
        }
    }

    // Builds the media stack and answers the stored INVITE; it does nothing when no call is
    // ringing.
    fun answer() {
        val call = invite ?: return
        // A second tap while the first answer is still negotiating finds its factory and returns.
        if (answered || factory != null) return
        scope.launch {
            try {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
                )
                module = JavaAudioDeviceModule.builder(context).createAudioDeviceModule()
                factory = PeerConnectionFactory.builder().setAudioDeviceModule(module).createPeerConnectionFactory()
                // Each entry's urls may be an array or a single string. Only stun:, turn: and
                // turns: URLs are kept, each with that entry's username and credential.
                val iceArray = config.optJSONArray("iceServers")
                val servers = ArrayList<PeerConnection.IceServer>()
                if (iceArray != null) {
                    for (i in 0 until iceArray.length()) {
                        val item = iceArray.getJSONObject(i)
                        val urls = item.optJSONArray("urls")
                        val values = if (urls != null) List(urls.length()) { urls.getString(it) } else listOf(item.optString("urls"))
                        values.filter { it.startsWith("stun:") || it.startsWith("turn:") || it.startsWith("turns:") }.forEach {
                            servers += PeerConnection.IceServer.builder(it).setUsername(item.optString("username"))
                                .setPassword(item.optString("credential")).createIceServer()
                        }
                    }
                }
                // Falls back to one public STUN server when the config supplies no usable server.
                if (servers.isEmpty()) servers += PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
                val configuration = PeerConnection.RTCConfiguration(servers).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                }
                pc = factory!!.createPeerConnection(configuration, object : PeerConnection.Observer {
                    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                        scope.launch {
                            // Events from a connection built for an earlier call are ignored. ICE
                            // failure ends the call, and connection fires active only after the
                            // ACK.
                            if (invite !== call) return@launch
                            if (state == PeerConnection.IceConnectionState.FAILED) finish()
                            else if (acknowledged && state in listOf(PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED)) active()
                        }
                    }
                    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
                    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
                    override fun onIceCandidate(candidate: IceCandidate?) {}
                    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                    override fun onAddStream(stream: MediaStream?) {}
                    override fun onRemoveStream(stream: MediaStream?) {}
                    override fun onDataChannel(channel: DataChannel?) {}
                    override fun onRenegotiationNeeded() {}
                }) ?: error("Media unavailable")
                audioSource = factory!!.createAudioSource(MediaConstraints())
                audio = factory!!.createAudioTrack("CorvaneAudio", audioSource)
                // The local microphone track is added before the answer is created, so the answer
                // offers audio in both directions.
                pc!!.addTrack(audio, listOf("Corvane"))
                val remote = CompletableDeferred<Unit>()
                pc!!.setRemoteDescription(object : Observer() {
                    override fun onSetSuccess() =
                        scope.launch { if (!remote.isCompleted) remote.complete(Unit) }.let { }
                    override fun onSetFailure(error: String?) {}
                }, SessionDescription(SessionDescription.Type.OFFER, call.body))
                // The remote offer, the created answer and the local description are each awaited
                // for up to 7 seconds; a timeout throws into the catch below.
                withTimeout(7_000) { remote.await() }
                val created = CompletableDeferred<SessionDescription>()
                pc!!.createAnswer(object : Observer() {
                    override fun onCreateSuccess(sdp: SessionDescription?) = scope.launch {
                        if (sdp != null && !created.isCompleted) created.complete(sdp)
                        else if (!created.isCompleted) created.completeExceptionally(IllegalStateException())
                    }.let { }
                    override fun onCreateFailure(error: String?) = scope.launch {
                        if (!created.isCompleted) created.completeExceptionally(IllegalStateException(error))
                    }.let { }
                }, MediaConstraints())
                val localSet = CompletableDeferred<Unit>()
                val description = withTimeout(7_000) { created.await() }
                pc!!.setLocalDescription(object : Observer() {
                    override fun onSetSuccess() =
                        scope.launch { if (!localSet.isCompleted) localSet.complete(Unit) }.let { }
                    override fun onSetFailure(error: String?) {}
                }, description)
                withTimeout(7_000) { localSet.await() }
                // onIceCandidate ignores trickled candidates, so the answer waits up to 5 seconds,
                // polling every 80 ms, for gathering to finish. That way the SDP carries the
                // candidates; on timeout it goes out with whatever was gathered.
                withTimeoutOrNull(5_000) { while (pc?.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) delay(80) }
                // The caller may have cancelled or hung up during negotiation; then no 200 is
                // sent.
                if (invite !== call) return@launch
                answered = true
                reply(call, 200, pc!!.localDescription.description)
                scope.launch { resendInvite(call) }
                // Without an ACK within 20 seconds of the 200, the call is torn down.
                scope.launch {
                    delay(20_000)
                    if (!acknowledged && invite === call) finish()
                }
            } catch (_: Exception) {
                reply(call, 488)
                finish()
            }
        }
    }

    // localMuted is remembered so that resuming from hold keeps the microphone muted.
    fun mute(value: Boolean) {
        outgoing?.let { return it.mute(value) }
        localMuted = value
        audio?.setEnabled(!value && !localHeld)
    }

    fun hangup() {
        outgoing?.let { return it.hangup() }
        // Before answer, the call is rejected with 486; after answer, an in-dialog request goes
        // out with the next local CSeq.
        invite?.let { if (!answered) reply(it, 486) else send(dialogRequest("", "", "", "", localSequence++)) }
        finish()
    }

    // Fails any pending hold or transfer with "Call ended" and resets the call state. It releases
    // the connection, track, source, factory and audio module in that order, each guarded so one
    // failing release does not skip the rest. ended fires every time, even when no call was
    // active.
    internal fun finish() {
        completeDialog(Result.failure(IllegalStateException("Call ended")))
        localHeld = false
        localMuted = false
        invite = null
        answered = false
        acknowledged = false
        audio?.setEnabled(false)
        runCatching { pc?.close(); pc?.dispose() }
        pc = null
        runCatching { audio?.dispose() }
        audio = null
        runCatching { audioSource?.dispose() }
        audioSource = null
        runCatching { factory?.dispose() }
        factory = null
        runCatching { module?.release() }
        module = null
        ended()
    }

    // Hangs up any call first, then marks the agent closed so ready turns false. The unregister is
    // sent before the socket closes. Cancelling scope stops refresh and ACK timers and any
    // callbacks not yet run. The media releases repeat those in finish and find nothing left after
    // a hangup. Finally, OkHttp's dispatcher threads are shut down.
    fun close() {
        if (invite != null || outgoing != null) hangup()
        closed = true
        invite = null
        registerTimer?.cancel()
        if (registered) register(0)
        socket?.close(1000, "Signed out")
        socket = null
        scope.cancel()
        audio?.setEnabled(false)
        runCatching { pc?.close(); pc?.dispose() }
        pc = null
        runCatching { audio?.dispose() }
        audio = null
        runCatching { audioSource?.dispose() }
        audioSource = null
        runCatching { factory?.dispose() }
        factory = null
        runCatching { module?.release() }
        module = null
        lateOutgoing.clear()
        http.dispatcher.executorService.shutdown()
    }

    // A no-op SDP observer base, so each use overrides only the callbacks it needs.
    internal open class Observer : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetSuccess() {}
        override fun onSetFailure(error: String?) {}
    }
}
