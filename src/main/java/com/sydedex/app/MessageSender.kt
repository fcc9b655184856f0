/*
 * Sends a message in two server steps, an access check and then a queue upload. On success it
 * clears the draft, rotates the request id and calls sent. Any exception becomes the error text,
 * and busy is cleared either way.
 */
package com.sydedex.app

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

suspend fun sendMessage(
    api: ServiceApi,
    number: String,
    profile: JSONObject?,
    sent: () -> Unit,
    text: MutableState<String>,
    requestId: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // If this check throws, the queue upload never runs.
        api.request(
            Product.Dialer,
            "/messages/check-access",
            JSONObject().put("number", number).put("text", text.value).put("hasMedia", false)
        )
        // A failed send keeps requestId, so a retry reuses it.
        api.upload(
            Product.Dialer,
            "/messages/queue",
            mapOf(
                "requestId" to requestId.value,
                "number" to number,
                "text" to text.value,
                // Prefer the assigned Telnyx number; fall back to the profile's phone number.
                "expectedNumber" to (profile?.optString("telnyxNumber")?.takeIf { it != "null" && it.isNotBlank() }
                    ?: profile?.optString("phoneNumber").orEmpty()),
                "expectedAssignedAt" to profile?.optString("numberAssignedAt").orEmpty()
            )
        )
        text.value = ""
        // The new id is only set after a successful upload.
        requestId.value = UUID.randomUUID().toString()
        sent()
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't send. Retry."
    } finally {
        // This runs on success and on failure.
        busy.value = false
    }
}
