/*
 * Shows a customer's cases with a Dialer backend: it lists them, shows one case's message thread,
 * and lets the customer open a case, reply, request a follow-up or close it. The numberRequest
 * flag switches between two modes, support cases and priced number-package requests. All screen
 * state lives in remembered mutable states. One effect polls either the list or the selected case
 * every 15 seconds. A second effect fetches a debounced price quote in package mode. Button
 * handlers launch coroutines on the composition scope, set busy while they run, and bump refresh
 * so the polling effect reloads at once.
 */
package com.sydedex.app

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Renders the cases screen against the "/contact-form/cases" endpoints. A blank selected id shows
 * the list or the creation form, and a non-blank id shows that case's detail view. numberRequest
 * fixes the mode for the whole call: it starts with the form open, pre-fills the subject, requires
 * a quote before submitting, and shows only cases whose kind is "number".
 */
@Composable
fun CustomerCases(api: ServiceApi, numberRequest: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val base = "/contact-form/cases"
    // Null means the list has not loaded yet, which is different from an empty list; the spinner
    // and the "No cases yet" text depend on this difference.
    val cases = remember { mutableStateOf<List<JSONObject>?>(null) }
    // Holds the case's "_id"; an empty string means no case is selected.
    val selected = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val form = remember { mutableStateOf(numberRequest) }
    val subject = remember { mutableStateOf(if (numberRequest) "Number and calling package" else "") }
    val message = remember { mutableStateOf("") }
    val image = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    // Package quantities are kept as strings for the text fields and parsed with toIntOrNull, with
    // 0 as the fallback, whenever a request body is built.
    val numbers = remember { mutableStateOf("1") }
    val minutes = remember { mutableStateOf("500") }
    val sms = remember { mutableStateOf("0") }
    val recording = remember { mutableStateOf("0") }
    val quote = remember { mutableStateOf<JSONObject?>(null) }
    val quoting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Incrementing this restarts the polling effect, which reloads immediately instead of waiting
    // out the 15-second delay.
    val refresh = remember { mutableIntStateOf(0) }
    // Sent as requestId and replaced only after a successful submit, so retrying a failed
    // submission sends the same id again.
    val requestKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // The hold is active while an action runs or while there is unsent input. Subject is ignored
    // in package mode because it is pre-filled there. Package fields count only once they differ
    // from their defaults of 1, 500, 0 and 0, or consent is checked.
    HoldUpdateWhile("customer-case", busy.value || message.value.isNotBlank() || image.value.isNotBlank() || (form.value && subject.value.isNotBlank() && !numberRequest) || (form.value && numberRequest && (numbers.value != "1" || minutes.value != "500" || sms.value != "0" || recording.value != "0" || consent.value)))
    // The effect restarts whenever refresh or the selection changes. It then loads the list (no
    // selection) or the case detail (selection), and repeats every 15 seconds until it is
    // cancelled.
    LaunchedEffect(refresh.intValue, selected.value) { while (true) {
        try {
            if (selected.value.isBlank()) cases.value = api.request(Product.Dialer, base).optJSONArray("items")?.objects().orEmpty()
            else detail.value = api.request(Product.Dialer, "$base/${selected.value}")
            error.value = ""
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "Couldn't load cases" }
        delay(15000)
    } }
    // Every change to an input cancels the running effect, including its 400 ms delay, so the
    // delay acts as a debounce. Typing "1000" quickly sends one quote request, not four.
    LaunchedEffect(numbers.value, minutes.value, sms.value, recording.value, numberRequest) {
        if (!numberRequest) return@LaunchedEffect
        // The old quote is cleared and quoting is set before waiting, so Submit stays disabled
        // until a quote for the current numbers arrives.
        quote.value = null; quoting.value = true; delay(400)
        try {
            quote.value = api.request(Product.Dialer, "$base/quote", JSONObject().put("numbers", numbers.value.toIntOrNull() ?: 0).put("minutes", minutes.value.toIntOrNull() ?: 0).put("sms", sms.value.toIntOrNull() ?: 0).put("recording", recording.value.toIntOrNull() ?: 0))
            error.value = ""
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "Couldn't calculate estimate" } finally { quoting.value = false }
    }
    // A null uri, meaning the user picked nothing, leaves state unchanged; busy is set before
    // loading so the attach buttons are disabled meanwhile.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let {
        busy.value = true
        scope.launch { loadPickedImage(context, it, image, error, busy) }
    } }
    // This is the first open support case, if any; the form uses it to refuse a second open
    // support case.
    val active = cases.value?.firstOrNull { it.optString("kind") == "support" && it.optString("status") == "open" }
    if (selected.value.isNotBlank()) {
        // Back clears the detail and the draft, and also closes the form; bumping refresh makes
        // sure the list reloads.
        TextButton(onClick = { selected.value = ""; detail.value = null; message.value = ""; image.value = ""; form.value = false; refresh.intValue++ }) { Text("Back") }
        detail.value?.let {
            Text(it.optString("subject"), style = MaterialTheme.typography.titleLarge)
            // Number cases read "Pending" unless their status is approved or declined; other
            // statuses get a capital first letter, so "open" becomes "Open". Only the first ten
            // characters of createdAt are shown.
            Text("${if (it.optString("kind") == "number" && it.optString("status") !in listOf("approved", "declined")) "Pending" else it.optString("status").replaceFirstChar { character -> character.uppercase() }} · ${it.optString("createdAt").take(10)}", style = MaterialTheme.typography.bodySmall)
            if (it.optString("kind") == "number") it.optJSONObject("package")?.let { pkg -> OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) {
                Text(pkg.optString("plan"), style = MaterialTheme.typography.titleMedium)
                DataRow("Requested numbers", pkg.optString("numbers")); DataRow("Requested calling minutes", pkg.optString("minutes")); DataRow("Included calling minutes", pkg.optString("includedMinutes")); DataRow("SMS segments", pkg.optString("sms")); DataRow("Recording minutes", pkg.optString("recording")); DataRow("Estimated total", moneyText(pkg.optString("currency"), pkg.optString("total")))
            }} }
            // Number cases show only their first message; support cases show the whole thread.
            val visibleMessages = it.optJSONArray("messages")?.objects()?.let { messages -> if (it.optString("kind") == "number") messages.take(1) else messages }.orEmpty()
            visibleMessages.forEach { msg -> OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (msg.optString("role") == "admin") "Norvale support" else "You", style = MaterialTheme.typography.labelMedium)
                    Text(msg.optString("body"))
                    val dataImage = msg.optString("image")
                    // Only data:image/ strings are decoded, using the Base64 text after the first
                    // comma. A first pass reads only the bounds; then inSampleSize doubles until
                    // both sides are at most 1024. For example, 3000×2000 goes 1 → 2 → 4, giving
                    // 750×500. The result is remembered per string, and any failure yields null
                    // and no image.
                    if (dataImage.startsWith("data:image/")) { val bitmap = remember(dataImage) { runCatching { val bytes = Base64.decode(dataImage.substringAfter(','), Base64.DEFAULT); val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true; inSampleSize = 1 }; android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options); options.inJustDecodeBounds = false; while (options.outWidth / options.inSampleSize > 1024 || options.outHeight / options.inSampleSize > 1024) options.inSampleSize *= 2; android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) }.getOrNull() }; if (bitmap != null) Image(bitmap.asImageBitmap(), contentDescription = "Attached screenshot", modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp), contentScale = ContentScale.Fit) }
                    // Shows the first 16 characters of the message timestamp.
                    Text(msg.optString("createdAt").take(16), style = MaterialTheme.typography.labelSmall)
                }
            } }
            // Reply, follow-up and close controls appear only on open support cases; number cases
            // are read-only here.
            if (it.optString("kind") != "number" && it.optString("status") == "open") {
                OutlinedTextField(message.value, { message.value = it }, Modifier.fillMaxWidth(), label = { Text("Message support") }, maxLines = 6, minLines = 2)
                Row(verticalAlignment = Alignment.Top) { OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy.value) { Text("Add screenshot") }; if (image.value.isNotBlank()) TextButton(onClick = { image.value = "" }) { Text("Remove") } }
                // On success the draft and image are cleared, "Sent" is shown and the case
                // reloads; busy is reset whether the call succeeds or fails.
                Button(onClick = { busy.value = true; scope.launch { runCatching {
                    api.request(Product.Dialer, "$base/${selected.value}/message", JSONObject().put("body", message.value.trim()).put("image", image.value)); message.value = ""; image.value = ""; notice.value = "Sent"; refresh.intValue++
                }.onFailure { e -> error.value = e.message ?: "Couldn't send" }; busy.value = false } }, enabled = !busy.value && message.value.isNotBlank()) { Text("Send") }
                // A follow-up can be sent with an empty draft; in that case a fixed default
                // message is sent instead.
                TextButton(onClick = { busy.value = true; scope.launch { runCatching { api.request(Product.Dialer, "$base/${selected.value}/follow-up", JSONObject().put("message", message.value.trim().ifBlank { "Customer requested a follow-up." }).put("image", image.value)); message.value = ""; image.value = ""; refresh.intValue++ }.onFailure { e -> error.value = e.message ?: "Couldn't send follow-up" }; busy.value = false } }, enabled = !busy.value) { Text("Request follow-up") }
                // Closing is delegated to closeCustomerCase, which gets the state holders so it
                // can reset the draft, trigger a refresh, report errors and clear busy.
                TextButton(onClick = { busy.value = true; scope.launch { closeCustomerCase(api, base, selected, message, image, refresh, error, busy) } }, enabled = !busy.value) { Text("Close case") }
            }
        }
    } else {
        // The tab chips appear only in support mode; package mode instead uses a button under the
        // list to open the form.
        if (!numberRequest) Row(verticalAlignment = Alignment.Top) {
            FilterChip(selected = !form.value, onClick = { form.value = false }, label = { Text("Current cases") })
            Spacer(Modifier.width(8.dp))
            FilterChip(selected = form.value, onClick = { form.value = true }, label = { Text("Open a case") })
        }
        // In support mode a new case is blocked while another support case is open, and the user
        // is offered a link to that case instead.
        if (form.value && !numberRequest && active != null) {
            Text("You already have an open support case. Close it or wait for it to be resolved before creating another.")
            TextButton(onClick = { selected.value = active.optString("_id") }) { Text("Open current case") }
        } else if (form.value) {
            if (numberRequest) {
                Text("Build your package", style = MaterialTheme.typography.titleLarge)
                // Each field keeps digits only, up to 7 characters, so the largest value, 9999999,
                // still fits an Int; an empty field is sent as 0.
                listOf(Triple("US numbers", numbers.value, { value: String -> numbers.value = value }), Triple("Calling minutes", minutes.value, { value: String -> minutes.value = value }), Triple("SMS segments", sms.value, { value: String -> sms.value = value }), Triple("Recording minutes · $0.002/min", recording.value, { value: String -> recording.value = value })).forEach { (label, value, update) -> OutlinedTextField(value, { update(it.filter(Char::isDigit).take(7)) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)) }
                if (quoting.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Component prices and the total are formatted with US locale and two decimals, so
                // 12.5 shows as "$12.50".
                quote.value?.let { OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) { Text(it.optString("plan"), style = MaterialTheme.typography.titleMedium); Text("${it.optInt("includedMinutes")} calling minutes · ${it.optInt("includedNumbers")} numbers included"); it.optJSONObject("components")?.let { components -> listOf("package" to "Calling package", "extraNumbers" to "Additional numbers", "sms" to "SMS", "recording" to "Recording").forEach { (key, label) -> DataRow(label, "$${"%.2f".format(java.util.Locale.US, components.optDouble(key))}") } }; DataRow("Estimated total · USD", "$${"%.2f".format(java.util.Locale.US, it.optDouble("total"))}") } } }
                Text("Estimate for a 30-day package. Carrier registration, fees and taxes may be additional. Norvale confirms availability and activation; this request does not charge your balance.", style = MaterialTheme.typography.bodySmall)
            } else OutlinedTextField(subject.value, { subject.value = it.take(120) }, Modifier.fillMaxWidth(), label = { Text("Subject") }, singleLine = true)
            // The description is cut to 3000 characters as it is typed.
            OutlinedTextField(message.value, { message.value = it.take(3000) }, Modifier.fillMaxWidth(), label = { Text(if (numberRequest) "Describe your business and use case" else "Describe the issue") }, minLines = 3, maxLines = 8)
            if (!numberRequest) OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy.value) { Text("Attach screenshot") }
            if (image.value.isNotBlank()) TextButton(onClick = { image.value = "" }) { Text("Remove attached image") }
            Row(verticalAlignment = Alignment.Top) { Checkbox(checked = consent.value, onCheckedChange = { consent.value = it }); Text("I agree to be contacted about this request.", modifier = Modifier.padding(top = 12.dp)) }
            // Submit needs consent, at least 10 trimmed characters of message and 3 of subject.
            // Package mode also needs a finished quote, and its pre-filled subject always meets
            // the length rule.
            Button(onClick = {
                busy.value = true; error.value = ""
                scope.launch { runCatching {
                    // Package requests go to the number-request endpoint and also carry the four
                    // quantities; support cases post to the base path.
                    val path = if (numberRequest) "$base/number-request" else base
                    val body = JSONObject().put("requestId", requestKey.value).put("subject", subject.value.trim()).put("message", message.value.trim()).put("image", image.value).put("privacyConsent", consent.value)
                    if (numberRequest) body.put("numbers", numbers.value.toIntOrNull() ?: 0).put("minutes", minutes.value.toIntOrNull() ?: 0).put("sms", sms.value.toIntOrNull() ?: 0).put("recording", recording.value.toIntOrNull() ?: 0)
                    // After success the form returns to its initial values and closes, a new
                    // requestId is generated, and the list reloads.
                    api.request(Product.Dialer, path, body); notice.value = "Request submitted"; requestKey.value = UUID.randomUUID().toString(); message.value = ""; subject.value = if (numberRequest) "Number and calling package" else ""; image.value = ""; consent.value = false; form.value = false; refresh.intValue++
                }.onFailure { error.value = it.message ?: "Couldn't submit" }; busy.value = false }
            }, enabled = !busy.value && consent.value && message.value.trim().length >= 10 && subject.value.trim().length >= 3 && (!numberRequest || !quoting.value && quote.value != null)) { Text(if (busy.value) "Sending…" else "Submit request") }
        }
        if (!form.value) {
            // The spinner shows only before the first successful load and while no error is
            // displayed.
            if (cases.value == null && error.value.isBlank()) CircularProgressIndicator()
            val wantedKind = if (numberRequest) "number" else "support"
            // Only cases of the current mode's kind are listed, so support and package requests
            // never mix.
            val visibleCases = cases.value.orEmpty().filter { it.optString("kind") == wantedKind }
            if (visibleCases.isEmpty() && cases.value != null) Text("No cases yet")
            // Tapping a row selects its id, which restarts the polling effect to load that case's
            // detail, and clears any draft message.
            visibleCases.forEach { item -> ListItem(headlineContent = { Text(item.optString("subject")) }, supportingContent = { val statusText = if (item.optString("kind") == "number" && item.optString("status") !in listOf("approved", "declined")) "Pending" else item.optString("status").replaceFirstChar { it.uppercase() }; Text("$statusText · ${item.optString("createdAt").take(10)}") }, modifier = Modifier.clickable { selected.value = item.optString("_id"); message.value = "" }); HorizontalDivider() }
            if (numberRequest) TextButton(onClick = { form.value = true }) { Text("Open a new package request") }
        }
    }
    // Retry bumps refresh, so the polling effect restarts and loads again without waiting.
    if (error.value.isNotBlank()) { Text(error.value, color = MaterialTheme.colorScheme.error); TextButton(onClick = { refresh.intValue++ }) { Text("Retry") } }
    // Nothing in this composable resets notice, so once set it stays visible for as long as the
    // screen stays in composition.
    if (notice.value.isNotBlank()) Text(notice.value, color = callGreen)
}
