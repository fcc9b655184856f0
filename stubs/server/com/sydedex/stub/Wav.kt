// Audio for voicemail and recording playback in the Sydedex backend stand-in: a generated WAV (PCM16 mono, 8 kHz, 0.5 s tone).
package com.sydedex.stub

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun wav(hz: Double = 440.0, seconds: Double = 0.5, rate: Int = 8000): ByteArray {
    val samples = (rate * seconds).toInt()
    val out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
    repeat(samples) { out.putShort((Math.sin(2 * Math.PI * hz * it / rate) * 8000).toInt().toShort()) }
    return out.array()
}
