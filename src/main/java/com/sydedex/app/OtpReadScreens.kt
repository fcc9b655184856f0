/*
 * Two composables fetch OTP account data through ServiceApi and show it as InfoCards. Each holds
 * the fetched JSON and an error message in remembered state and loads inside a LaunchedEffect
 * keyed on connected. Cancellation is rethrown so the effect can be cancelled, while other
 * exceptions become the error text. Which text appears depends on the signed-in state, the data
 * and any error.
 */
package com.sydedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun OtpWallet(api: ServiceApi, connected: Boolean) {
    var wallet by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Keyed on connected, so the fetch reruns whenever sign-in state changes; nothing is fetched
    // while disconnected, and the last wallet is cleared.
    LaunchedEffect(connected) {
        try { wallet = if (connected) api.request(Product.Otp, "/wallet") else null } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "Wallet unavailable" }
    }
    // Uses the wallet summary when present, such as "USD 5.00 available" plus paid and bonus
    // lines; missing keys read as empty strings.
    val text = wallet?.let { "${it.optString("currency")} ${it.optString("available")} available\nPaid: ${it.optString("paid")} · Bonus: ${it.optString("bonus")}" }
        ?: if (connected) error.ifEmpty { "Loading your wallet…" } else "Sign in to your OTP account to see its wallet. Dialer balances are separate."
    InfoCard("OTP wallet", text)
}

@Composable
fun OtpOrders(api: ServiceApi, connected: Boolean) {
    var orders by remember { mutableStateOf<JSONArray?>(null) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(connected) {
        // A response without an "items" array leaves orders null, so the placeholder card is
        // shown.
        try { orders = if (connected) api.request(Product.Otp, "/orders").optJSONArray("items") else null } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "Orders unavailable" }
    }
    Text("Orders", style = MaterialTheme.typography.headlineSmall)
    if (orders == null || orders?.length() == 0) InfoCard("Your orders", error.ifEmpty { if (connected) "No orders to show." else "Sign in to your OTP account to see your orders." })
    // Each field falls back in turn: state to status, and phone to number to "Number pending".
    orders?.let { list -> for (i in 0 until list.length()) { val item = list.getJSONObject(i); InfoCard(item.optString("service", "OTP order"), item.optString("state", item.optString("status")) + " · " + item.optString("phone", item.optString("number", "Number pending"))) } }
}
