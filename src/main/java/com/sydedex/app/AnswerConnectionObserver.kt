/*
 * Reacts to ICE connection state changes for an answered call and ignores every other peer
 * connection callback. Events are dropped once sip.invite no longer holds this exact call, so a
 * replaced call's connection cannot end or activate the current one. Both reactions are launched
 * on sip.scope rather than run in the callback.
 */
package com.sydedex.app

import com.telnyx.webrtc.lib.DataChannel
import com.telnyx.webrtc.lib.IceCandidate
import com.telnyx.webrtc.lib.MediaStream
import com.telnyx.webrtc.lib.PeerConnection
import kotlinx.coroutines.launch

internal class AnswerConnectionObserver(private val sip: NativeSip, private val call: NativeSip.Message) :
    PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) = Unit
    override fun onAddStream(stream: MediaStream) = Unit
    override fun onRemoveStream(stream: MediaStream) = Unit
    override fun onDataChannel(channel: DataChannel) = Unit
    override fun onRenegotiationNeeded() = Unit
    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
    override fun onIceConnectionReceivingChange(value: Boolean) = Unit

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        if (sip.invite !== call) return
        // This check is separate from the one below, so a FAILED or CLOSED state only launches
        // finish.
        if (state in setOf(PeerConnection.IceConnectionState.FAILED, PeerConnection.IceConnectionState.CLOSED)) sip.scope.launch { sip.finish() }
        // A connection reached before acknowledged is set does not invoke active here.
        if (sip.acknowledged && state in setOf(PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED)) {
            sip.scope.launch { sip.active.invoke() }
        }
    }
}
