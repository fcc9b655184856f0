/*
 * Runs one outgoing SIP call over a caller-supplied message channel and pairs the SIP signalling
 * with a WebRTC peer connection that carries the audio. start builds the media, creates an SDP
 * offer and sends the INVITE. Every incoming SIP message is passed to handle, which keeps only
 * those with this call's Call-ID and moves the flags accepted, announced and finished through
 * answer, authentication retries, failures and in-dialog requests. hold and transfer share one
 * pending-request slot, so only one of them can run at a time; complete frees that slot. Every
 * ending goes through finish, which runs once, cancels the coroutine scope, releases the media
 * objects and reports the reason through ended.
 */
package com.sydedex.app

import android.content.Context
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
import kotlinx.coroutines.yield
import org.json.JSONObject
import java.util.UUID

/**
 * send receives complete SIP message text, active is invoked once the call is both answered and
 * ICE-connected, and ended is invoked once with a user-facing reason or null.
 */
class NativeOutgoingSip(
  private val context: Context,
  private val config: JSONObject,
  val number: String,
  private val send: (String) -> Unit,
  private val active: () -> Unit,
  private val ended: (String?) -> Unit,
) {
  /**
   * Also used as the Call-ID header, so handle uses it to tell this call's messages from other
   * traffic.
   */
  val id = UUID.randomUUID().toString()
  /**
   * Launched coroutines run on the main thread, so they never touch the mutable fields below
   * concurrently; finish cancels this scope, which stops the ring timeout and any pending timers.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val user = config.getString("sipUsername")
  private val domain = config.getString("sipDomain")
  private val uri = "sip:$user@$domain"
  /**
   * Request URI for the first INVITE, its CANCEL and the digest, whereas target can later be
   * replaced by the answer's Contact.
   */
  private val initialTarget = "sip:${SipProtocol.dialTarget(number)}@$domain"
  /**
   * Serves both as the From tag and as the host label in every Via header.
   */
  private val localTag = UUID.randomUUID().toString().take(12)
  private val from = "<$uri>;tag=$localTag"
  private var to = "<$initialTarget>"
  private var target = initialTarget
  /**
   * Next CSeq number; each request built without an explicit cseq consumes one, while ACK and
   * CANCEL reuse the INVITE's number.
   */
  private var sequence = 1
  /**
   * inviteSequence and inviteBranch record the current INVITE transaction, so its ACK for a
   * non-2xx and its CANCEL match it.
   */
  private var inviteSequence = 0
  private var inviteBranch = ""
  /**
   * Stays blank until a 401 or 407 challenge arrives; authHeader selects the matching header name.
   */
  private var auth = ""
  private var authHeader = "Authorization"
  private var authAttempts = 0
  private var peer: PeerConnection? = null
  private var factory: PeerConnectionFactory? = null
  private var module: JavaAudioDeviceModule? = null
  private var audio: AudioTrack? = null
  private var source: AudioSource? = null
  /**
   * Set by the first 2xx to the INVITE and never cleared.
   */
  private var accepted = false
  private var announced = false
  /**
   * Marks a CANCEL sent before any answer, so a 2xx that arrives late is ACKed and then closed
   * with BYE.
   */
  private var earlyCancelled = false
  private var inviteSent = false
  private var finished = false
  private var muted = false
  private var held = false
  /**
   * Cached ACK, resent unchanged when the 2xx to the first INVITE is retransmitted.
   */
  private var initialAck = ""
  private var lastAck = ""
  private var lastAckSequence = 0
  /**
   * pendingSequence, pendingMethod, pendingBranch, pendingHold, pendingResult and pendingTimer
   * describe the single outstanding hold or transfer request.
   */
  private var pendingSequence = 0
  private var pendingMethod = ""
  private var pendingBranch = ""
  private var pendingHold = false
  private var pendingResult: ((Result<Unit>) -> Unit)? = null
  private var pendingTimer: Job? = null

  fun start() {
    scope.launch {
      // With the immediate main dispatcher the body can start inside start itself; yield suspends
      // so start returns before media setup begins.
      yield()
      try {
        createMedia()
        val offerSdp = offer()
        // Skips the INVITE if the call was ended while the offer was being built.
        if (finished) return@launch
        sendInvite(offerSdp)
        // Ring timeout: after 45 seconds without a 2xx the INVITE is cancelled.
        delay(45_000)
        if (!accepted && !finished) hangup("The call was not answered.")
      } catch (_: Exception) { finish("Could not start call audio. Please retry.") }
    }
  }

  private fun sendInvite(sdp: String) {
    // Every call takes a fresh CSeq and branch, so an authenticated retry is a new transaction
    // rather than a repeat of the challenged one.
    inviteSequence = sequence++
    inviteBranch = "z9hG4bK${UUID.randomUUID()}"
    inviteSent = true
    send(
      request(
        method = "INVITE",
        body = sdp,
        cseq = inviteSequence,
        branch = inviteBranch,
        requestTarget = initialTarget,
        remoteTo = "<$initialTarget>",
        extra = if (auth.isBlank()) "" else "$authHeader: $auth\r\n",
      ),
    )
  }

  /**
   * Builds the full request text; by default it uses the dialog's current target and To header, a
   * fresh branch and the next CSeq.
   */
  private fun request(
    method: String,
    body: String = "",
    cseq: Int = sequence++,
    branch: String = "z9hG4bK${UUID.randomUUID()}",
    requestTarget: String = target,
    remoteTo: String = to,
    extra: String = "",
  ): String {
    // Content-Length counts the encoded bytes of the body, not its characters; Content-Type is
    // added only when a body is present.
    val bytes = body.toByteArray()
    return "$method $requestTarget SIP/2.0\r\nVia: SIP/2.0/WSS $localTag.invalid;branch=$branch;rport\r\nMax-Forwards: 70\r\nFrom: $from\r\nTo: $remoteTo\r\nCall-ID: $id\r\nCSeq: $cseq $method\r\nContact: <$uri;transport=ws>\r\nUser-Agent: Acme-Android\r\n${extra}${if (body.isBlank()) "" else "Content-Type: application/sdp\r\n"}Content-Length: ${bytes.size}\r\n\r\n$body"
  }

  @Suppress("DEPRECATION")
  private suspend fun createMedia() {
    PeerConnectionFactory.initialize(
      PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
    )
    module = JavaAudioDeviceModule.builder(context).createAudioDeviceModule()
    factory = PeerConnectionFactory.builder().setAudioDeviceModule(module).createPeerConnectionFactory()
    val servers = mutableListOf<PeerConnection.IceServer>()
    val rows = config.optJSONArray("iceServers")
    if (rows != null) for (i in 0 until rows.length()) {
      val row = rows.getJSONObject(i)
      // urls may be a JSON array or a single string; a missing value becomes an empty string,
      // which the scheme filter then drops.
      val urls = row.optJSONArray("urls")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: listOf(row.optString("urls"))
      urls.filter { it.startsWith("stun:") || it.startsWith("turn:") || it.startsWith("turns:") }.forEach { url ->
        servers.add(PeerConnection.IceServer.builder(url)
          .setUsername(row.optString("username")).setPassword(row.optString("credential")).createIceServer())
      }
    }
    // With no usable STUN or TURN server, this throws, and start ends the call with the audio
    // error.
    require(servers.isNotEmpty())
    val rtc = PeerConnection.RTCConfiguration(servers).apply {
      sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
    }
    // Only ICE connection changes are handled: CONNECTED or COMPLETED may announce the call, and
    // FAILED or CLOSED end it.
    peer = factory!!.createPeerConnection(rtc, object : PeerConnection.Observer {
      override fun onIceCandidate(candidate: IceCandidate?) = Unit
      override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
      override fun onDataChannel(channel: DataChannel?) = Unit
      override fun onRenegotiationNeeded() = Unit
      override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
      override fun onAddStream(stream: MediaStream?) = Unit
      override fun onRemoveStream(stream: MediaStream?) = Unit
      override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
      override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
      override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        scope.launch {
          if (state in listOf(PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED)) connected()
          if (state in listOf(PeerConnection.IceConnectionState.FAILED, PeerConnection.IceConnectionState.CLOSED) && !finished) finish("Call audio disconnected.")
        }
      }
    }) ?: throw IllegalStateException("Media unavailable")
    source = factory!!.createAudioSource(MediaConstraints())
    // Adding the local audio track before createOffer ensures the offer contains an audio section.
    audio = factory!!.createAudioTrack("AcmeOutgoing", source).also { peer!!.addTrack(it, listOf("Acme")) }
  }

  /**
   * No-op base class, so each anonymous observer overrides only the callbacks it needs.
   */
  private open class Observer : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String?) = Unit
    override fun onSetFailure(error: String?) = Unit
  }

  /**
   * Turns the callback-based set call into a suspending one; after 7 seconds the timeout exception
   * propagates to the caller's catch.
   */
  private suspend fun setDescription(sdp: SessionDescription, remote: Boolean) {
    val done = CompletableDeferred<Unit>()
    val observer = object : Observer() {
      override fun onSetSuccess() { done.complete(Unit) }
      override fun onSetFailure(error: String?) { done.completeExceptionally(IllegalStateException("Media negotiation failed")) }
    }
    if (remote) peer!!.setRemoteDescription(observer, sdp) else peer!!.setLocalDescription(observer, sdp)
    withTimeout(7_000) { done.await() }
  }

  private suspend fun offer(hold: Boolean = false): String {
    val done = CompletableDeferred<SessionDescription>()
    peer!!.createOffer(object : Observer() {
      override fun onCreateSuccess(sdp: SessionDescription?) {
        if (sdp != null) done.complete(sdp) else done.completeExceptionally(IllegalStateException("No media offer"))
      }
      override fun onCreateFailure(error: String?) { done.completeExceptionally(IllegalStateException("No media offer")) }
    }, MediaConstraints())
    val original = withTimeout(7_000) { done.await() }
    // A plain text replace that rewrites every matching direction line: a hold offers sendonly,
    // and an unhold restores sendrecv.
    val sdp = if (hold) original.description.replace("a=sendrecv", "a=sendonly")
      else original.description.replace("a=sendonly", "a=sendrecv")
    setDescription(SessionDescription(SessionDescription.Type.OFFER, sdp), remote = false)
    // Give ICE gathering a short time so the sent SDP carries the candidates.
    withTimeoutOrNull(5_000) {
      // Polls every 50 ms for up to 5 seconds; on timeout it simply continues with whatever
      // candidates have been gathered so far.
      while (peer?.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) delay(50)
    }
    // Reads the local description again instead of returning sdp, so any gathered candidates are
    // included.
    return peer!!.localDescription.description
  }

  /**
   * Takes the first angle-bracketed URI in Contact and accepts it only with a sip or sips scheme;
   * otherwise it returns null and the caller keeps initialTarget.
   */
  private fun contact(message: NativeSip.Message): String? =
    Regex("<([^>]+)>").find(message.header("contact"))?.groupValues?.get(1)
      ?.takeIf { it.startsWith("sip:") || it.startsWith("sips:") }

  fun handle(message: NativeSip.Message): Boolean {
    // Returning false lets the caller route the message to another handler; every other message
    // returns true, even when it is ignored.
    if (message.header("call-id") != id) return false
    val method = message.start.substringBefore(' ')
    if (method == "SIP/2.0") {
      // A response with an unparsable status line is consumed without action.
      val code = message.start.split(' ').getOrNull(1)?.toIntOrNull() ?: return true
      val cseq = message.header("cseq")
      val responseSequence = cseq.substringBefore(' ').toIntOrNull()
      when {
        // Matches on the exact CSeq text, for example "3 INVITE"; after an authenticated retry,
        // responses to the older INVITE no longer match here.
        cseq == "$inviteSequence INVITE" -> when {
          code < 200 -> Unit
          code in 200..299 -> {
            // A repeated 2xx only needs the original ACK again.
            if (initialAck.isNotBlank()) { send(initialAck); return true }
            // To (with the remote tag) and Contact are stored before the ACK is built, so the ACK
            // and any later BYE or re-INVITE carry them.
            to = message.header("to")
            target = contact(message) ?: initialTarget
            initialAck = request("ACK", cseq = inviteSequence)
            send(initialAck)
            // If a CANCEL lost the race against the answer, the dialog now exists, so it is ACKed
            // and then closed with BYE.
            if (earlyCancelled || finished) { send(request("BYE")); return true }
            if (accepted) return true
            accepted = true
            scope.launch {
              try {
                // An answer without SDP fails here and hangs up the call.
                require(message.body.isNotBlank())
                setDescription(SessionDescription(SessionDescription.Type.ANSWER, message.body), remote = true)
                connected()
              } catch (_: Exception) { hangup("The other side could not establish call audio.") }
            }
          }
          else -> {
            // A non-2xx final response is ACKed on the INVITE's own branch with the response's To,
            // within the same transaction.
            send(request("ACK", cseq = inviteSequence, branch = inviteBranch, requestTarget = initialTarget, remoteTo = message.header("to")))
            if (finished) return true
            // Post-increment: attempts 0 and 1 retry, and a third challenge falls through to the
            // "Call could not connect (SIP 401)" ending.
            if (code in listOf(401, 407) && authAttempts++ < 2) {
              try {
              authHeader = if (code == 407) "Proxy-Authorization" else "Authorization"
              auth = SipProtocol.digest(message.header(if (code == 407) "proxy-authenticate" else "www-authenticate"), user, config.getString("sipPassword"), "INVITE", initialTarget)
              // Resends the local description already set, so the retried INVITE offers the same
              // media.
              sendInvite(peer!!.localDescription.description)
              } catch (_: Exception) { finish("SIP authentication failed.") }
            }
            else finish(when (code) {
              // 487 follows this side's own CANCEL, so the call ends without a message.
              487 -> null
              486, 600 -> "The number is busy."
              403 -> "Calling was declined. Check your account and available calling credit."
              404, 484 -> "The number could not be reached."
              else -> "Call could not connect (SIP $code)."
            })
          }
        }
        // A retransmitted 2xx to the last re-INVITE gets the cached ACK again.
        cseq == "$lastAckSequence INVITE" && code in 200..299 && lastAck.isNotBlank() -> send(lastAck)
        // Matches the pending request by CSeq number and method; complete clears pendingMethod, so
        // later responses no longer match.
        responseSequence == pendingSequence && cseq.endsWith(" $pendingMethod") && pendingMethod.isNotBlank() -> when {
          code in 200..299 && pendingMethod == "INVITE" -> scope.launch {
            try {
              setDescription(SessionDescription(SessionDescription.Type.ANSWER, message.body), remote = true)
              lastAckSequence = pendingSequence
              lastAck = request("ACK", cseq = pendingSequence)
              send(lastAck)
              // The new hold state takes effect only once the answer is applied; the track sends
              // only when the call is neither muted nor held.
              held = pendingHold
              audio?.setEnabled(!muted && !held)
              complete(Result.success(Unit))
            } catch (_: Exception) {
              // The 2xx is still ACKed before the call is hung up.
              send(request("ACK", cseq = pendingSequence))
              complete(Result.failure(IllegalStateException("Hold media failed")))
              hangup("Call audio negotiation failed.")
            }
          }
          code in 200..299 -> complete(Result.success(Unit))
          // Provisional responses match none of these branches and leave the request pending until
          // its timer fires.
          code >= 300 -> {
            val invite = pendingMethod == "INVITE"
            // A rejected re-INVITE still has to be ACKed, on its own branch, before the call is
            // hung up.
            if (invite) send(request("ACK", cseq = pendingSequence, branch = pendingBranch))
            complete(Result.failure(IllegalStateException("Call action rejected ($code)")))
            if (invite) hangup("Call audio negotiation was rejected.")
          }
        }
      }
      return true
    }
    when (method) {
      "INVITE" -> {
        // An incoming re-INVITE gets 491 before the call is answered or while this side's own
        // request is pending.
        if (!accepted || pendingResult != null) { reply(message, 491); return true }
        scope.launch {
        try {
        setDescription(SessionDescription(SessionDescription.Type.OFFER, message.body), remote = true)
        val answer = CompletableDeferred<SessionDescription>()
        peer!!.createAnswer(object : Observer() {
          // A null answer completes nothing, so the 7-second timeout fires and the reply is 488.
          override fun onCreateSuccess(sdp: SessionDescription?) { if (sdp != null) answer.complete(sdp) }
          override fun onCreateFailure(error: String?) { answer.completeExceptionally(IllegalStateException("No answer")) }
        }, MediaConstraints())
        val sdp = withTimeout(7_000) { answer.await() }
        setDescription(sdp, remote = false)
        reply(message, 200, peer!!.localDescription.description)
        } catch (_: Exception) { reply(message, 488) }
        }
      }
      "BYE" -> { reply(message, 200); finish(null) }
      "ACK" -> Unit
      "OPTIONS", "NOTIFY" -> reply(message, 200)
      else -> reply(message, 501)
    }
    return true
  }

  /**
   * The response echoes the request's Via, From, To and CSeq, so the peer can match it to its
   * transaction.
   */
  private fun reply(m: NativeSip.Message, code: Int, body: String = "") {
    val reason = mapOf(200 to "OK", 488 to "Not Acceptable Here", 491 to "Request Pending", 501 to "Not Implemented")[code]
    val bytes = body.toByteArray()
    send("SIP/2.0 $code $reason\r\nVia: ${m.header("via")}\r\nFrom: ${m.header("from")}\r\nTo: ${m.header("to")}\r\nCall-ID: $id\r\nCSeq: ${m.header("cseq")}\r\nContact: <$uri;transport=ws>\r\n${if (body.isBlank()) "" else "Content-Type: application/sdp\r\n"}Content-Length: ${bytes.size}\r\n\r\n$body")
  }

  /**
   * Called both from the ICE observer and after the answer is applied; whichever happens second
   * triggers active, and announced keeps it to once.
   */
  private fun connected() {
    if (!finished && accepted && !announced && peer?.iceConnectionState() in listOf(PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED)) {
      announced = true
      active()
    }
  }

  fun mute(value: Boolean) { muted = value; audio?.setEnabled(!value && !held) }

  /**
   * Sends one DTMF character with a 160 ms tone and an 80 ms gap; longer strings and calls not yet
   * answered are ignored.
   */
  fun digit(tone: String) {
    if (!accepted || !tone.matches(Regex("[0-9*#]"))) return
    peer?.senders?.firstOrNull { it.track()?.kind() == "audio" }?.dtmf()?.insertDtmf(tone, 160, 80)
  }

  /**
   * Frees the slot before invoking the callback, so the callback may start another hold or
   * transfer right away.
   */
  private fun complete(result: Result<Unit>) {
    pendingTimer?.cancel()
    pendingTimer = null
    val callback = pendingResult
    pendingResult = null
    pendingMethod = ""
    callback?.invoke(result)
  }

  /**
   * Claims the slot by setting pendingResult before suspending, so a concurrent hold or transfer
   * is refused while the offer is built.
   */
  fun hold(value: Boolean, done: (Result<Unit>) -> Unit) {
    if (!announced || pendingResult != null) return done(Result.failure(IllegalStateException("Call is not ready")))
    pendingResult = done
    scope.launch {
      try {
        val sdp = offer(hold = value)
        pendingHold = value
        pendingMethod = "INVITE"
        pendingSequence = sequence++
        pendingBranch = "z9hG4bK${UUID.randomUUID()}"
        send(request("INVITE", sdp, cseq = pendingSequence, branch = pendingBranch))
        // If no final response arrives within 12 seconds, the hold fails and the call is hung up.
        pendingTimer = scope.launch {
          delay(12_000)
          complete(Result.failure(IllegalStateException("Hold timed out")))
          hangup("Call audio negotiation timed out.")
        }
      } catch (_: Exception) {
        complete(Result.failure(IllegalStateException("Could not hold this call")))
        hangup("Call audio negotiation failed.")
      }
    }
  }

  fun transfer(number: String, done: (Result<Unit>) -> Unit) {
    // Accepts 8 to 15 digits with an optional plus sign: "+4915112345678" passes, "12345" is
    // refused.
    if (!announced || pendingResult != null ||
      !number.matches(Regex("\\+?[0-9]{8,15}"))) return done(Result.failure(IllegalStateException("Call is not ready")))
    pendingMethod = "REFER"
    pendingSequence = sequence++
    pendingResult = done
    send(request("REFER", cseq = pendingSequence, extra = "Refer-To: <sip:$number@$domain>\r\nReferred-By: <$uri>\r\n"))
    // A REFER timeout only fails the callback; the call stays up.
    pendingTimer = scope.launch {
      delay(12_000)
      complete(Result.failure(IllegalStateException("Transfer response timed out")))
    }
  }

  /**
   * Sends nothing, because the channel that would carry a BYE is gone.
   */
  fun transportLost() = finish("The calling connection was lost.")

  /**
   * An answered call gets BYE, an unanswered INVITE gets CANCEL on its own CSeq and branch, and a
   * call with no INVITE sent just finishes.
   */
  fun hangup(reason: String? = null) {
    if (finished) return
    when {
      accepted -> send(request("BYE"))
      inviteSent -> {
        earlyCancelled = true
        send(request("CANCEL", cseq = inviteSequence, branch = inviteBranch, requestTarget = initialTarget, remoteTo = "<$initialTarget>"))
      }
    }
    finish(reason)
  }

  private fun finish(reason: String?) {
    if (finished) return
    finished = true
    // Fails any pending hold or transfer before the scope is cancelled, so its callback still
    // runs.
    complete(Result.failure(IllegalStateException("Call ended")))
    scope.cancel()
    audio?.setEnabled(false)
    // runCatching keeps a disposal error from skipping the remaining cleanup and the ended
    // callback; the peer is closed before the factory and the audio module are released.
    runCatching {
      peer?.close()
      peer?.dispose()
    }
    peer = null
    runCatching {
      audio?.dispose()
      source?.dispose()
      factory?.dispose()
      module?.release()
    }
    audio = null
    source = null
    factory = null
    module = null
    ended(reason)
  }
}
