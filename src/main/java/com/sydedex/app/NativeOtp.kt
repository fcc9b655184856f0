/*
 * Compose screens for a phone-number activation product: a polled list of activations, a polled
 * detail view with the number, a countdown and the received code, and a wallet screen with
 * balances, a manual top-up form, crypto invoices and a transaction ledger. Each screen keeps its
 * data in remembered state and loads it through api.request(Product.Otp, path), which returns a
 * JSONObject. Integer refresh counters are incremented to restart the LaunchedEffect loaders.
 * Service and country codes become display names through catalogLabels, and callingCode finds the
 * prefix shown beside a number.
 */
package com.sydedex.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Parses the catalog-labels.json asset into a JSONObject; callers read its "services" and
 * "countries" objects with getJSONObject, which throws if either is absent.
 */
@Composable
fun catalogLabels(): JSONObject {
    val context = LocalContext.current
    // With no keys, remember reads and parses the file on the first composition at each call site
    // only; a parse failure is thrown during composition.
    return remember { context.assets.open("catalog-labels.json").bufferedReader().use { JSONObject(it.readText()) } }
}

/**
 * Shows the polled activation list, or, while an id is selected, only OtpOrderDetail for that id.
 */
@Composable
fun NativeOtpOrders(api: ServiceApi, initialOrderId: String = "") {
    var orders by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf("") }
    // Keyed on initialOrderId, so a new incoming id replaces the selection; an empty string means
    // the list is shown.
    var selected by remember(initialOrderId) { mutableStateOf(initialOrderId) }
    var refresh by remember { mutableIntStateOf(0) }
    val labels = catalogLabels()
    // Restarts whenever refresh or selected changes; the loop runs only while nothing is selected,
    // so opening a detail stops list polling, and coming back restarts it with an immediate load.
    LaunchedEffect(refresh, selected) {
        if (selected.isEmpty()) while (true) {
            try {
                val result = api.request(Product.Otp, "/orders")
                // Accepts the array under "items" or under "orders"; if neither exists, error()
                // throws and the catch below shows the message.
                orders = (result.optJSONArray("items") ?: result.optJSONArray("orders"))?.let(::objects) ?: error("Unexpected activation response")
                error = ""
            } catch (e: Exception) { error = e.message ?: "Couldn't load activations" }
            // The wait follows both success and failure, so a failed load is retried on the same
            // 10 s cadence unless Retry restarts the loop sooner.
            delay(10_000)
        }
    }
    // The early return keeps the list out of the composition; back clears the selection and
    // increments refresh so the list reloads at once.
    if (selected.isNotBlank()) { OtpOrderDetail(api, selected) { selected = ""; refresh++ }; return }
    Text("My activations", style = MaterialTheme.typography.headlineSmall)
    if (error.isNotBlank()) { Text(error, color = MaterialTheme.colorScheme.error); TextButton({ refresh++ }) { Text("Retry") } }
    // The spinner shows only before the first result and with no error; after a failed reload the
    // previous orders stay on screen.
    if (orders == null && error.isBlank()) CircularProgressIndicator()
    if (orders?.isEmpty() == true) EmptyState("No activations yet", "Choose a service and country to begin.", Icons.Outlined.Password)
    // getString throws if an order has no "id", and the throw happens inside the click handler.
    orders?.forEach { order -> OutlinedCard(Modifier.fillMaxWidth().clickable { selected = order.getString("id") }) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val itemService = order.optString("service")
        // optString with the code as fallback shows the raw service code when no label exists,
        // e.g. an unlabelled "xyz" displays as "xyz".
        Text(labels.getJSONObject("services").optString(itemService, itemService), fontWeight = FontWeight.SemiBold)
        val itemCountry = order.optString("country")
        Text(labels.getJSONObject("countries").optString(itemCountry, itemCountry))
        // The literal text "null" is treated as absent, as is a blank value, so either case
        // displays the pending message.
        DataRow("Number", order.optString("phone").takeIf { it!="null" && it.isNotBlank() } ?: "Allocation pending")
        // The list shows the "retail" field as its price, while the detail screen reads "amount".
        DataRow("Status", order.optString("state")); DataRow("Price", order.optString("currency") + " " + order.optString("retail"))
    } } }
}

@Composable
fun OtpOrderDetail(api: ServiceApi, id: String, back: () -> Unit) {
    // Keyed on id, so opening another activation clears the old order and shows the spinner until
    // its first load.
    var order by remember(id) { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    var refresh by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var showCode by remember(id) { mutableStateOf(false) }
    // Updated every second by the effect below, so the countdown recomposes without a network
    // call.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val scope = rememberCoroutineScope(); val clipboard = LocalClipboardManager.current; val labels = catalogLabels()
    // Polls the order every 5 s; on failure the last loaded order stays visible with the error,
    // and incrementing refresh restarts the loop with an immediate request.
    LaunchedEffect(id, refresh) { while (true) { try { order = api.request(Product.Otp, "/orders/$id"); error = "" } catch (e: Exception) { error = e.message ?: "Couldn't refresh activation" }; delay(5_000) } }
    LaunchedEffect(id) { while (true) { now = System.currentTimeMillis(); delay(1_000) } }
    // Empty until the first load, so none of the pending-state checks below match before data
    // arrives.
    val state = order?.optString("state").orEmpty()
    // Passes true while a status check runs, while the order is in one of the three pending
    // states, or while a non-blank code other than "null" is present.
    HoldUpdateWhile("otp-order", busy || state in listOf("waiting","purchasing","cancel_pending") || order?.optString("code")?.takeIf { it.isNotBlank() && it != "null" } != null)
    TextButton(back) { Text("Back") }
    if (error.isNotBlank()) { Text(error, color = MaterialTheme.colorScheme.error); TextButton({ refresh++ }) { Text("Retry") } }
    if (order == null && error.isBlank()) CircularProgressIndicator()
    order?.let { item ->
        Text(labels.getJSONObject("services").optString(item.optString("service"), item.optString("service")), style = MaterialTheme.typography.headlineSmall)
        Text(labels.getJSONObject("countries").optString(item.optString("country"), item.optString("country"))); DataRow("Status", state)
        // Normalises the number to a leading "+", e.g. "447700900123" becomes "+447700900123";
        // blank or "null" values give no number and hide the rows and copy button.
        val number = item.optString("phone").takeIf { it != "null" && it.isNotBlank() }?.trim()?.let { if (it.startsWith("+")) it else "+$it" }
        number?.let { displayedNumber ->
            DataRow("Number", displayedNumber)
            // callingCode matches the digits after "+", so "+12025550100" shows the row "+1"; a
            // number with no listed prefix shows no row.
            callingCode(displayedNumber)?.let { code -> DataRow("Country calling code", "+$code") }
            OutlinedButton({ clipboard.setText(AnnotatedString(displayedNumber)) }) { Text("Copy number") }
        }
        DataRow("Price", item.optString("currency") + " " + item.optString("amount"))
        // expiresAt must be an ISO-8601 instant; a missing or malformed value gives null and hides
        // the countdown.
        val expiresAt = runCatching { Instant.parse(item.optString("expiresAt")).toEpochMilli() }.getOrNull()
        // Example: 125,400 ms left gives 125 s, shown as "2:05"; once expired the value is clamped
        // to 0 and shows "0:00".
        if (expiresAt != null && state in listOf("waiting","purchasing","cancel_pending")) { val seconds = ((expiresAt - now)/1000).coerceAtLeast(0); DataRow("Time remaining", "${seconds/60}:${(seconds%60).toString().padStart(2,'0')}") }
        // A "null" code becomes empty, so the pending-SMS card is shown instead of the code.
        val code = item.optString("code").takeIf { it != "null" }.orEmpty()
        // Copying the code also launches markOrderRead for this activation.
        if (code.isNotBlank()) { InfoCard("Your SMS code", code); OutlinedButton({ clipboard.setText(AnnotatedString(code)); showCode=false; scope.launch { markOrderRead(api, id) } }) { Text("Copy code") } } else if (state in listOf("waiting","purchasing","cancel_pending")) InfoCard("SMS", "Waiting for the SMS")
        // busy is set before launching so the button is disabled at once; refreshOrder clears it
        // in its finally block.
        if (state == "waiting") OutlinedButton({ busy = true; scope.launch { refreshOrder(api, id, { order = it }, { refresh++ }, { error = it }, { busy = it }) } }, enabled=!busy) { Text("Check status") }
        if (item.optBoolean("reviewRequired")) Text("Sydedex is reviewing this activation. Its final status and refund follow the existing policy.")
    }
}

@Composable
fun NativeOtpWallet(api: ServiceApi) {
    // All three stay null until the first successful load; ledger becomes an empty list when the
    // response has no array.
    var wallet by remember { mutableStateOf<JSONObject?>(null) }; var topups by remember { mutableStateOf<JSONObject?>(null) }; var ledger by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf("") }; var notice by remember { mutableStateOf("") }; var amount by remember { mutableStateOf("") }; var reference by remember { mutableStateOf("") }
    var screenshot by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }; var refresh by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    // Passes true while a submission runs or while any part of the top-up form is filled,
    // including a chosen receipt.
    HoldUpdateWhile("wallet-topup", busy || amount.isNotBlank() || reference.isNotBlank() || screenshot != null)
    // GetContent yields null when the picker is cancelled, and then nothing is uploaded;
    // uploadReceipt reports progress, the stored receipt value, a notice and errors through the
    // four callbacks.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> if (uri!=null) scope.launch { uploadReceipt(context, uri, {busy=it},{screenshot=it},{notice=it},{error=it}) } }
    // The three requests run in order; if one throws, the later ones are skipped, values already
    // loaded stay, and the error is shown.
    LaunchedEffect(refresh) { try { wallet = api.request(Product.Otp, "/wallet"); topups = api.request(Product.Otp, "/topups"); val ledgerResult = api.request(Product.Otp, "/wallet/transactions"); ledger = (ledgerResult.optJSONArray("items") ?: ledgerResult.optJSONArray("transactions"))?.let(::objects).orEmpty(); error = "" } catch (e: Exception) { error = e.message ?: "Couldn't load wallet" } }
    Text("Wallet & top-ups", style = MaterialTheme.typography.headlineSmall)
    if (error.isNotBlank()) { Text(error, color = MaterialTheme.colorScheme.error); TextButton({ refresh++ }) { Text("Retry") } }
    if (wallet == null && error.isBlank()) CircularProgressIndicator()
    // Each of the four balance fields is shown with the wallet's currency in front.
    wallet?.let { current -> listOf("available" to "Available", "paid" to "Paid", "bonus" to "Bonus", "reserved" to "Reserved").forEach { (field, label) -> DataRow(label, current.optString("currency") + " " + current.optString(field)) } }
    topups?.let { response ->
        response.optString("instructions").takeIf { it!="null" && it.isNotBlank() }?.let { instructions ->
            InfoCard("Local payment instructions", instructions)
            // The submission form appears only when the top-ups response has non-blank
            // instructions other than "null".
            Text("Submit payment for review", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(amount, { amount = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Amount") }, singleLine = true)
            OutlinedTextField(reference, { reference = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Payment reference") }, singleLine = true)
            OutlinedButton({ picker.launch("image/*") }, enabled = !busy) { Text(if (screenshot==null) "Choose payment receipt" else "Replace receipt") }
            Text("Credit follows independent payment verification. The sender may be different from the account owner.", style = MaterialTheme.typography.bodySmall)
            // Enabled only with an amount, a reference of at least five characters and an uploaded
            // receipt; on success the form clears and the wallet reloads.
            Button({ busy=true; error=""; scope.launch { submitTopup(api, amount, reference, screenshot, {notice=it}, { refresh++; amount = ""; reference = ""; screenshot = null }, {error=it}, {busy=it}) } }, enabled = !busy && amount.isNotBlank() && reference.length >= 5 && screenshot != null) { Text("Submit") }
        }
        // History entries show reference as the title and currency, paid amount and status as the
        // body.
        response.optJSONArray("topups")?.let(::objects)?.let { history -> Text("Top-up history", style = MaterialTheme.typography.titleMedium); history.forEach { InfoCard(it.optString("reference"), it.optString("currency") + " " + it.optString("paid") + " · " + it.optString("status")) } }
    }
    // Set by receipt upload and top-up submission; it is not cleared in the code shown here.
    if (notice.isNotBlank()) Text(notice, color = callGreen)
    // onCredit increments refresh, so a credited invoice reloads balances, top-ups and the ledger.
    CryptoWallet(api) { refresh++ }
    Text("Transactions", style = MaterialTheme.typography.titleMedium)
    if (ledger?.isEmpty() == true) Text("No transactions yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The note falls back to the kind, and only the first 16 characters of created_at are shown.
    ledger?.forEach { item -> ListItem(headlineContent = { Text(item.optString("note", item.optString("kind"))) }, supportingContent = { Text(item.optString("created_at").take(16)) }, trailingContent = { Text("Paid " + item.optString("paidDelta") + "\nBonus " + item.optString("bonusDelta")) }) ; HorizontalDivider() }
}

// "Check status": reloads the activation without changing it, then restarts the 5 s poll.
suspend fun refreshOrder(api: ServiceApi, id: String, order: (JSONObject) -> Unit, refresh: () -> Unit, error: (String) -> Unit, busy: (Boolean) -> Unit) {
    // Stores the fresh order first, then refresh restarts the detail poll, which requests the
    // order again at once and resumes its 5 s cycle.
    try {
        order(api.request(Product.Otp, "/orders/$id"))
        refresh()
    } catch (e: Exception) { error(e.message ?: "Couldn't check status") } finally { busy(false) }
}

// The account's crypto invoices, each through InvoiceCardContent, and a form that creates one.
// The selection lives in this composition, so leaving the screen clears it.
@Composable
fun CryptoWallet(api: ServiceApi, onCredit: () -> Unit) {
    // Kept as MutableState objects rather than delegated properties because InvoiceCardContent
    // receives the holders themselves and writes to them.
    val data = remember { mutableStateOf(JSONObject()) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Shared with every invoice card; being remembered without keys, it survives reloads but not
    // leaving the screen.
    val credited = remember { mutableStateOf(setOf<String>()) }
    val selected = remember { mutableStateOf("") }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var amount by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope(); val clipboard = LocalClipboardManager.current; val context = LocalContext.current
    // Uses api.accountData rather than api.request; on failure the previous invoices stay listed
    // with the error.
    LaunchedEffect(reload) { try { data.value = api.accountData(); error.value = "" } catch (e: Exception) { error.value = e.message ?: "Couldn't load crypto invoices" } }
    // Keeps each invoice's expiry check current.
    LaunchedEffect(Unit) { while (true) { now.longValue = System.currentTimeMillis(); delay(1_000) } }
    Text("Crypto top-up", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(amount, { amount = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Crypto amount") }, singleLine = true)
    Button({ busy.value = true; error.value = ""; scope.launch {
        // Sends the amount as entered, as a string; on success the field and any selection are
        // cleared and the invoice list reloads, and busy is cleared either way.
        try { api.request(Product.Otp, "/wallet/crypto/invoices", JSONObject().put("amount", amount)); amount = ""; selected.value = ""; reload++ }
        catch (e: Exception) { error.value = e.message ?: "Couldn't create invoice" } finally { busy.value = false }
    } }, enabled = !busy.value && amount.isNotBlank()) { Text("Create invoice") }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    // While an invoice is being paid (its Pay tapped), its card is listed alone.
    data.value.optJSONArray("invoices")?.let(::objects)?.filter { selected.value.isBlank() || it.optString("id") == selected.value }?.forEach { invoice ->
        OutlinedCard(Modifier.fillMaxWidth()) { InvoiceCardContent(invoice, clipboard, scope, api, onCredit, now, selected, context, error, busy, credited, data) }
    }
}

// Longest matching international calling-code prefix of the number, if any.
fun callingCode(number: String): String? {
    // The list is split on single spaces into code strings without a "+".
    val codes = "1 7 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49 51 52 53 54 55 56 57 58 60 61 62 63 64 65 66 81 82 84 86 90 91 92 93 94 95 98 211 212 213 216 218 220 221 222 223 224 225 226 227 228 229 230 231 232 233 234 235 236 237 238 239 240 241 242 243 244 245 246 247 248 249 250 251 252 253 254 255 256 257 258 260 261 262 263 264 265 266 267 268 269 290 291 297 298 299 350 351 352 353 354 355 356 357 358 359 370 371 372 373 374 375 376 377 378 380 381 382 383 385 386 387 389 420 421 423 500 501 502 503 504 505 506 507 508 509 590 591 592 593 594 595 596 597 598 599 670 672 673 674 675 676 677 678 679 680 681 682 683 685 686 687 688 689 690 691 692 850 852 853 855 856 880 886 960 961 962 963 964 965 966 967 968 970 971 972 973 974 975 976 977 992 993 994 995 996 998".split(" ")
    // Sorting longest first means three-digit codes are tried before two- and one-digit ones, so
    // the longest listed prefix wins; e.g. "+447…" matches no three-digit code, so "44" is
    // returned, and null if nothing matches.
    return codes.sortedByDescending(String::length).firstOrNull { number.removePrefix("+").startsWith(it) }
}
