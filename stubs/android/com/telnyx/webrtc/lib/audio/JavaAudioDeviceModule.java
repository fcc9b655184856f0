// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// the audio device module, which opens no device.
package com.telnyx.webrtc.lib.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) {
        return new Builder();
    }

    public void release() {}

    public static class Builder {
        private Builder() {}

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
