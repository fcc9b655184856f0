package com.sydedex.app

import org.json.JSONObject

internal suspend fun submitTopup(
    api: ServiceApi,
    amount: String,
    reference: String,
    screenshot: String?,
    notice: (String) -> Unit,
    refresh: () -> Unit,
    error: (String) -> Unit,
    busy: (Boolean) -> Unit
) {
    try {
        val body = JSONObject()
            .put("amount", amount)
            .put("reference", reference)
            .put("screenshot", screenshot)

        api.request(Product.Otp, "/topups", body)

        // The caller clears its fields in refresh, which runs only after the request returns, so a
        // failed submission keeps the entered values for another try.
        notice("Payment submitted for review")
        refresh()
    } catch (caught: Exception) {
        error(caught.message ?: "Couldn't submit payment")
    } finally {
        // Runs on success and failure; this function only clears busy, never sets it.
        busy(false)
    }
}
