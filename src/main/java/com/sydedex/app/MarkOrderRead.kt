package com.sydedex.app

import org.json.JSONObject

/**
 * Never throws and never touches error or busy state.
 */
internal suspend fun markOrderRead(api: ServiceApi, id: String) {
    try {
        api.request(Product.Otp, "/orders/$id/read", JSONObject())
    } catch (ignored: Exception) {
        // Marking an order as read is best effort.
    }
}
