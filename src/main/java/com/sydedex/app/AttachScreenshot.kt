/*
 * Loads a picked image from a content URI on the IO dispatcher, accepts only PNG or JPEG within
 * the byte limit, and stores it in the image state as a base64 data URI. Any exception's message
 * goes to the error state, and busy is always reset to false.
 */
package com.sydedex.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MAX_SCREENSHOT_SIZE_BYTES = 1_500_000

internal suspend fun loadPickedImage(context: Context, uri: Uri, image: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        // The image state changes only if the block completes; on any failure it keeps its old
        // value.
        image.value = withContext(Dispatchers.IO) {
            val mime = context.contentResolver.getType(uri)
            // A null MIME type is not in the list, so it is rejected too.
            if (mime !in listOf("image/png", "image/jpeg")) throw IllegalArgumentException("Choose a PNG or JPEG image")
            // Reads at most one byte past the limit so oversized images can be rejected.
            val bytes = context.contentResolver.openInputStream(uri)?.use { input -> ByteArrayOutputStream().let { output -> val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (output.size() <= MAX_SCREENSHOT_SIZE_BYTES) { val read = input.read(buffer, 0, minOf(buffer.size, MAX_SCREENSHOT_SIZE_BYTES + 1 - output.size())); if (read < 0) break; output.write(buffer, 0, read) }; output.toByteArray() } } ?: throw IllegalStateException("Couldn't read image")
            // The read stops at the limit plus one, so a 2 MB file yields 1,500,001 bytes and
            // fails here without reading the rest.
            if (bytes.size > MAX_SCREENSHOT_SIZE_BYTES) throw IllegalArgumentException("Choose an image under 1.5 MB")
            "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    } catch (caught: Exception) { error.value = caught.message ?: "Couldn't attach screenshot" } finally { busy.value = false }
}
