// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// a peer connection whose descriptions are created and set at once with a small fake SDP. Gathering
// completes when the local description is set; ICE is connected once both descriptions are set.
package com.telnyx.webrtc.lib;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum IceConnectionState { NEW, CONNECTED, COMPLETED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, COMPLETE }

    public enum SignalingState { STABLE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        private IceServer() {}

        public static Builder builder(String url) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {}

            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "m=audio 9 UDP/TLS/RTP/SAVPF 0\r\nc=IN IP4 127.0.0.1\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private IceGatheringState gathering = IceGatheringState.NEW;
    private IceConnectionState connection = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * This stub answers at once on the calling thread with one fixed audio SDP and ignores the
     * constraints, while WebRTC reports the created description later, from its own signaling
     * thread, built from the tracks that were added.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, SDP));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, SDP));
    }

    /**
     * No ICE candidates are gathered here: gathering goes straight to COMPLETE and onIceCandidate
     * is never called, while WebRTC gathers candidates through the configured ICE servers and
     * reports each one.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        local = description;
        boolean gathered = gathering != IceGatheringState.COMPLETE;
        gathering = IceGatheringState.COMPLETE;
        described(sdpObserver);
        if (gathered) observer.onIceGatheringChange(gathering);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remote = description;
        described(sdpObserver);
    }

    // ICE is marked connected before the success callback, so a caller that checks the state right
    // after the set sees it connected.
    private void described(SdpObserver sdpObserver) {
        boolean connected = local != null && remote != null && connection == IceConnectionState.NEW;
        if (connected) connection = IceConnectionState.CONNECTED;
        sdpObserver.onSetSuccess();
        if (connected) observer.onIceConnectionChange(connection);
    }

    public SessionDescription getLocalDescription() {
        return local;
    }

    public IceGatheringState iceGatheringState() {
        return gathering;
    }

    public IceConnectionState iceConnectionState() {
        return connection;
    }

    public List<RtpSender> getSenders() {
        return senders;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public void close() {
        connection = IceConnectionState.CLOSED;
    }

    public void dispose() {}
}
