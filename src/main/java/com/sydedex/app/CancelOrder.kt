package com.sydedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun cancelOrder(
    api: ServiceApi,
    id: String,
    data: MutableState<JSONObject?>,
    refresh: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // A non-object response makes the cast fail; that lands in the catch, and data keeps its
        // old value.
        val updated = api.request(Product.Otp, "/orders/$id/cancel", JSONObject()) as JSONObject
        data.value = updated
        refresh.intValue = refresh.intValue + 1
    } catch (caught: Exception) {
        error.value = caught.message ?: "Cancellation unavailable"
    } finally {
        // This function only clears busy, never sets it.
        busy.value = false
    }
}
