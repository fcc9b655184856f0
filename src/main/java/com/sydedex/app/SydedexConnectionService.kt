/*
 * Acts as the Telecom connection service for this app's self-managed calls. Incoming and outgoing
 * requests each create a SydedexConnection and publish it in NativeCalls.connection before
 * anything else reads it. A failed creation reports the end of the call to NativeCalls. The
 * connection forwards answer, reject, disconnect, hold and DTMF callbacks from Telecom to
 * NativeCalls. Hold requests are guarded by the current held flag, because NativeCalls.hold
 * toggles.
 */
package com.sydedex.app

import android.content.Context
import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Telecom's side of the self-managed calls: the connection it creates is held in
 * NativeCalls.connection, and what Telecom asks of it goes to NativeCalls.
 */
class SydedexConnectionService : ConnectionService() {
    /**
     * The caller's address comes from the request extras. It is null when the request, its extras
     * or that key is missing.
     */
    override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection {
        // The untyped getParcelable overload is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val address = request?.extras?.getParcelable<Uri>(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS)
        return SydedexConnection(applicationContext).apply {
            setAddress(address, TelecomManager.PRESENTATION_ALLOWED)
            // The connection is set to ringing before it is published, so NativeCalls never sees a
            // new incoming connection in its initial state.
            setRinging()
            NativeCalls.connection = this
        }
    }

    override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection {
        return SydedexConnection(applicationContext).apply {
            setAddress(request?.address, TelecomManager.PRESENTATION_ALLOWED)
            setDialing()
            NativeCalls.connection = this
            // Dialing starts only after the connection is stored, so outgoingConnectionReady can
            // find it.
            NativeCalls.outgoingConnectionReady(applicationContext)
        }
    }

    override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest?) {
        NativeCalls.ended(applicationContext)
    }

    override fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest?) {
        // The message is set before ended runs, so it is in place when the call is torn down.
        NativeCalls.failure.value = "Android could not start the call."
        NativeCalls.ended(applicationContext)
    }
}

private class SydedexConnection(private val context: Context) : Connection() {
    init {
        // Self-managed means the app draws its own call UI. VoIP audio mode tells Telecom the
        // audio path is the app's, not the cellular one.
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE
        audioModeIsVoip = true
    }

    override fun onAnswer() = NativeCalls.answer(context)

    override fun onReject() = NativeCalls.hangup(context)

    override fun onDisconnect() = NativeCalls.hangup(context)

    override fun onAbort() = NativeCalls.hangup(context)

    /**
     * NativeCalls.hold switches the held state back and forth, so the check stops a repeated hold
     * request from releasing the call.
     */
    override fun onHold() {
        if (!NativeCalls.state.value.held) NativeCalls.hold()
    }

    /**
     * This unholds only when the call is actually held, for the same toggle reason.
     */
    override fun onUnhold() {
        if (NativeCalls.state.value.held) NativeCalls.hold()
    }

    /**
     * Each DTMF tone is sent as a one-character string.
     */
    override fun onPlayDtmfTone(c: Char) = NativeCalls.digit(c.toString())
}
