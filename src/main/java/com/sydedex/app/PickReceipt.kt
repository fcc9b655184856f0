/*
 * Turns a picked receipt into a base64 data URL and passes it back through callbacks, with busy
 * switched on around the work.
 */
package com.sydedex.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadReceipt(
    context: Context,
    uri: Uri,
    busy: (Boolean) -> Unit,
    screenshot: (String?) -> Unit,
    notice: (String) -> Unit,
    error: (String) -> Unit
) {
    try {
        busy(true)
        val bytes = withContext(Dispatchers.IO) { readReceiptBytes(context, uri) }
        val mime = context.contentResolver.getType(uri)
        // A null or unlisted MIME type fails here, after the bytes were already read, and its
        // message reaches error.
        if (mime !in listOf("image/png", "image/jpeg")) {
            throw IllegalArgumentException("Choose a PNG or JPEG receipt.")
        }
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        screenshot("data:$mime;base64,$encoded")
        notice("Receipt selected")
    } catch (caught: Exception) {
        error(caught.message ?: "Couldn't read receipt")
    } finally {
        // Runs on success and failure alike, so busy(true) is always undone.
        busy(false)
    }
}
