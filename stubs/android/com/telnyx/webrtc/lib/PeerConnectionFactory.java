// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// makes the stand-in peer connections, sources and tracks.
package com.telnyx.webrtc.lib;

import android.content.Context;
import com.telnyx.webrtc.lib.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private PeerConnectionFactory() {}

    public static void initialize(InitializationOptions options) {}

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The configuration is ignored in this stub, so ICE servers and SDP semantics change nothing,
     * unlike WebRTC, which builds the connection from them.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public void dispose() {}

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {}

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Builder() {}

        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }
}
