package com.sydedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun submitOtpPayment(
    api: ServiceApi,
    amount: MutableState<String>,
    reference: MutableState<String>,
    screenshot: MutableState<String?>,
    notice: MutableState<String?>,
    refresh: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val body = JSONObject()
            .put("amount", amount.value)
            .put("reference", reference.value)
            .put("screenshot", screenshot.value)

        api.request(Product.Otp, "/topups", body)

        // Fields are cleared only after the request returns, so a failed submission keeps the
        // entered values for another try.
        amount.value = ""
        reference.value = ""
        screenshot.value = null
        notice.value = "Payment submitted for review"
        // Incrementing changes the value, so anything reading refresh sees a new state.
        refresh.intValue = refresh.intValue + 1
    } catch (caught: Exception) {
        error.value = caught.message ?: "Couldn't submit payment"
    } finally {
        // Runs on success and failure; this function only clears busy, never sets it.
        busy.value = false
    }
}
