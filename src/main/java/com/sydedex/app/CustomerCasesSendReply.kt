/*
 * Sends the draft message and image as a reply to the selected case, shows the server's message
 * text in notice, clears both drafts and bumps refresh; failures land in error, and busy is reset
 * in every outcome.
 */
package com.sydedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun sendCustomerReply(
    api: ServiceApi,
    base: String,
    selected: MutableState<String>,
    message: MutableState<String>,
    image: MutableState<String>,
    notice: MutableState<String>,
    refresh: MutableIntState,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val json = api.request(
            Product.Dialer,
            "$base/${selected.value}/reply",
            JSONObject().put("message", message.value).put("image", image.value)
        )
        // optString yields an empty string when the response has no message key, so notice is
        // blanked rather than failing.
        notice.value = json.optString("message")
        message.value = ""
        image.value = ""
        refresh.intValue = refresh.intValue + 1
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't send reply"
    } finally {
        busy.value = false
    }
}
