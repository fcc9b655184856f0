/*
 * Cancels one order through the API and reports the outcome through Compose state holders that the
 * caller passes in.
 */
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
        data.value = api.request(Product.Otp, "/orders/$id/cancel", JSONObject())
        // Runs only after the request returns, so observers reload only on success.
        refresh.intValue = refresh.intValue + 1
    } catch (caught: Exception) {
        error.value = caught.message ?: "Cancellation unavailable"
    } finally {
        busy.value = false
    }
}
