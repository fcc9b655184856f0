/*
 * Builds one JSON body for either a support case or a number request and posts it to base. On
 * success it resets the drafts and form, selects the new case by its returned id and rolls
 * requestKey to a fresh UUID. On failure only error and busy change, so every field stays as
 * typed.
 */
package com.sydedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

suspend fun submitCustomerRequest(
    api: ServiceApi,
    base: String,
    numberRequest: Boolean,
    requestKey: MutableState<String>,
    subject: MutableState<String>,
    message: MutableState<String>,
    image: MutableState<String>,
    consent: MutableState<Boolean>,
    numbers: MutableState<String>,
    minutes: MutableState<String>,
    sms: MutableState<String>,
    recording: MutableState<String>,
    notice: MutableState<String>,
    form: MutableState<Boolean>,
    selected: MutableState<String>,
    refresh: MutableIntState,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = JSONObject()
            .put("kind", if (numberRequest) "number" else "support")
            .put("requestKey", requestKey.value)
            .put("subject", subject.value)
            .put("message", message.value)
            .put("image", image.value)
            .put("consent", consent.value)
        // Only number requests carry a package of quantities; support requests leave the key out
        // entirely.
        if (numberRequest) body.put("package", quantities(numbers, minutes, sms, recording))
        val json = api.request(Product.Dialer, base, body)
        notice.value = json.optString("message")
        message.value = ""
        image.value = ""
        consent.value = false
        form.value = false
        selected.value = json.optString("id")
        // The key changes only after a success, so retrying a failed submit resends the same key.
        requestKey.value = UUID.randomUUID().toString()
        refresh.intValue = refresh.intValue + 1
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't submit request"
    } finally {
        busy.value = false
    }
}

/**
 * Each box parses as an integer or falls back to 0, e.g. "12" gives 12 while "" or "5a" give 0.
 */
private fun quantities(numbers: MutableState<String>, minutes: MutableState<String>, sms: MutableState<String>, recording: MutableState<String>): JSONObject =
    JSONObject().put("numbers", numbers.value.toIntOrNull() ?: 0).put("minutes", minutes.value.toIntOrNull() ?: 0)
        .put("sms", sms.value.toIntOrNull() ?: 0).put("recording", recording.value.toIntOrNull() ?: 0)
