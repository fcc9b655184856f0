/*
 * Reads a content URI into memory in 32 KB chunks, stopping at a byte cap.
 */
package com.sydedex.app

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream

fun readReceiptBytes(context: Context, uri: Uri): ByteArray {
    context.contentResolver.openInputStream(uri)!!.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(32 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Checked before each write, so 1,500,000 bytes pass but more throw, as when 1,490,000
            // are buffered and a 32,768-byte read follows.
            if (output.size() + read > 1_500_000) {
                throw IllegalArgumentException("Choose a PNG or JPEG receipt below 1.5 MB.")
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
