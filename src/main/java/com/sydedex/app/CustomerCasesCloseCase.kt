/*
 * Posts a closed status for the case named by selected under base, then on success empties the
 * message and image drafts and bumps refresh; a failure's message goes to error, and busy ends
 * false either way.
 */
package com.sydedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun closeCustomerCase(
    api: ServiceApi,
    base: String,
    selected: MutableState<String>,
    message: MutableState<String>,
    image: MutableState<String>,
    refresh: MutableIntState,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        api.request(
            Product.Dialer,
            "$base/${selected.value}/status",
            JSONObject().put("status", "closed")
        )
        message.value = ""
        image.value = ""
        refresh.intValue = refresh.intValue + 1
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't close case"
    } finally {
        busy.value = false
    }
}
