/*
 * Lets a user pick a country and a service from a label catalog, shows a live price quote, and
 * buys one activation through the service API. All state lives in remembered Compose variables.
 * The `when` block picks one of three views in order: order detail once a purchase id is set,
 * confirmation while a selection exists, and otherwise the search lists. `pick` sets the
 * selection, which keys an effect that fetches the quote and the optional policy version, and the
 * buy button posts both with an idempotency key. A separate effect fills shared featured-quote
 * maps, three requests at a time, and the default list reads them.
 */
package com.sydedex.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject
import java.util.UUID

@Composable
fun NativeOtpCatalog(api: ServiceApi) {
    // `catalogLabels` runs on every recomposition, but the option lists below are remembered from
    // the first composition. Later label objects only feed name lookups in `pick` and the featured
    // rows.
    val labels = catalogLabels()
    val countries = labels.getJSONObject("countries")
    val services = labels.getJSONObject("services")
    val preferredServices = listOf("wa", "lf", "tg", "fb")
    // Pairs of (code, name), sorted case-insensitively by name. With no remember keys, the list is
    // built once.
    val countryOptions = remember {
        countries.keys().asSequence()
            .map { it to countries.getString(it) }
            // Only the USA entry with code 187 is offered
            .filterNot { it.second == "USA" && it.first != "187" }
            .sortedBy { it.second.lowercase() }
            .toList()
    }
    // Preferred services sort by their position in `preferredServices`, and any other service gets
    // `Int.MAX_VALUE`, so it falls behind them. Ties are then broken by lowercased name. For
    // example, "tg" (index 2) precedes "fb" (index 3), and every unlisted service follows both.
    val serviceOptions = remember {
        services.keys().asSequence()
            .map { it to services.getString(it) }
            .sortedWith(compareBy<Pair<String, String>> {
                preferredServices.indexOf(it.first).let { index -> if (index >= 0) index else Int.MAX_VALUE }
            }.thenBy { it.second.lowercase() })
            .toList()
    }
    var countrySearch by remember { mutableStateOf("") }
    var serviceSearch by remember { mutableStateOf("") }
    var selectedCountry by remember { mutableStateOf<Pair<String, String>?>(null) }
    // A non-null selection switches to the confirmation view and keys the quote effect.
    var selection by remember { mutableStateOf<CatalogOption?>(null) }
    // Holds the quote response; the buy button needs it, with `purchasesEnabled` true.
    var prepared by remember { mutableStateOf<JSONObject?>(null) }
    var policyVersion by remember { mutableStateOf<String?>(null) }
    var checking by remember { mutableStateOf(false) }
    var purchasing by remember { mutableStateOf(false) }
    var acknowledged by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Incrementing this re-runs the quote effect for the same selection.
    var retryKey by remember { mutableIntStateOf(0) }
    // Purchase id; when non-empty, the order detail view takes priority over every other view.
    var selectedOrder by remember { mutableStateOf("") }
    // Replaced only in `pick`. Repeated Buy taps for one selection therefore reuse the same key,
    // while each new pick gets a fresh one.
    var idempotencyKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Keyed "country:service". Because these are state maps, each featured row recomposes as its
    // own result arrives.
    val featuredQuotes = remember { mutableStateMapOf<String, JSONObject>() }
    val featuredErrors = remember { mutableStateMapOf<String, String>() }
    var loadingFeatured by remember { mutableStateOf(false) }
    var featuredRetry by remember { mutableIntStateOf(0) }
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Receives true while a selection, check or purchase is active, or while an order is shown.
    HoldUpdateWhile("otp-purchase", selection != null || purchasing || checking || selectedOrder.isNotBlank())

    // Clears the old quote and message so the confirmation view never shows a stale price. Unknown
    // codes fall back to the code itself as the display name.
    fun pick(country: String, service: String) {
        focusManager.clearFocus()
        idempotencyKey = UUID.randomUUID().toString()
        selection = CatalogOption(country, service, countries.optString(country, country), services.optString(service, service), "", "")
        prepared = null
        message = ""
    }

    // Runs on first composition and on each `featuredRetry` increment: 4 services × 3 countries
    // gives 12 requests. `coroutineScope` waits for every child, so `loadingFeatured` turns false
    // only after all 12 have finished.
    LaunchedEffect(featuredRetry) {
        loadingFeatured = true
        try {
            // At most three featured quotes are requested at once
            val gate = Semaphore(3)
            coroutineScope {
                preferredServices.flatMap { code -> listOf("16", "187", "19").map { it to code } }.forEach { (country, code) ->
                    launch {
                        gate.withPermit {
                            val key = "$country:$code"
                            try {
                                // A success removes any error left by an earlier attempt, so a
                                // retry can recover that row. Cancellation is rethrown so that
                                // leaving the composition stops the work. Any other failure marks
                                // only this key.
                                featuredQuotes[key] = api.request(Product.Otp, "/quotes", JSONObject().put("country", country.toInt()).put("service", code))
                                featuredErrors.remove(key)
                            } catch (cancelled: CancellationException) { throw cancelled } catch (exception: Exception) {
                                featuredErrors[key] = "Unavailable"
                            }
                        }
                    }
                }
            }
        } finally {
            loadingFeatured = false
        }
    }

    // Keyed on selection and `retryKey`; it returns immediately when the selection is null.
    // `acknowledged` is reset so that consent is given again for every new quote.
    LaunchedEffect(selection, retryKey) {
        val option = selection ?: return@LaunchedEffect
        checking = true; prepared = null; message = ""; acknowledged = false
        try {
            // `toInt` on a non-numeric country code throws, and that lands in the catch below as a
            // shown message.
            prepared = api.request(Product.Otp, "/quotes", JSONObject().put("country", option.country.toInt()).put("service", option.service))
            // A missing safety policy (404) means no policy version is required
            policyVersion = runCatching { api.request(Product.Otp, "/safety/policy").getString("version") }
                .getOrElse { if (it is ServiceHttpException && it.status == 404) null else throw it }
        } catch (cancelled: CancellationException) { throw cancelled } catch (exception: Exception) {
            prepared = null; message = exception.message ?: "Couldn't check this service. Please retry."
        } finally { checking = false }
    }

    // Back is ignored while a purchase is in flight, so the selection cannot vanish under the
    // running request.
    BackHandler(selection != null && !purchasing) { selection = null; prepared = null; message = "" }
    when {
        // Selection was already cleared on purchase success, so closing the detail returns to the
        // search lists.
        selectedOrder.isNotEmpty() -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OtpOrderDetail(api, selectedOrder) { selectedOrder = "" }
        }
        selection != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            TextButton({ selection = null; prepared = null; message = "" }, enabled = !purchasing) { Text("Back") }
            Text("Confirm activation", style = MaterialTheme.typography.headlineSmall)
            OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(selection!!.serviceName, style = MaterialTheme.typography.titleLarge)
                DataRow("Number country", selection!!.countryName)
                // Shows progress while checking, otherwise the quoted price. Nothing is shown when
                // the check failed.
                if (checking) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text("Checking availability and final price…", style = MaterialTheme.typography.bodySmall) }
                else prepared?.let { Text(moneyText(it.optString("currency"), it.optString("amount")), style = MaterialTheme.typography.headlineMedium) }
            } }
            Text("Temporary numbers can be recycled. You are buying one activation, not permanent ownership. Use only for lawful, authorized purposes.")
            Row(verticalAlignment = Alignment.Top) {
                // Disabled until a quote exists, so consent always refers to a shown price.
                Checkbox(acknowledged, { acknowledged = it }, enabled = !checking && !purchasing && prepared != null)
                Text("I agree to the Terms, Acceptable Use and Refund policies.", Modifier.padding(top = 12.dp))
            }
            Row(verticalAlignment = Alignment.Top) {
                val context = LocalContext.current
                // "Acceptable Use" opens a fixed address, and the other labels append their path
                // to `Product.Otp.host`.
                listOf("Terms" to "/terms", "Acceptable Use" to "/acceptable-use", "Refunds" to "/refund").forEach { (label, path) ->
                    TextButton({
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (path == "/acceptable-use") "https://velmora.example/acceptable-use" else Product.Otp.host + path)))
                    }) { Text(label, style = MaterialTheme.typography.labelSmall) }
                }
            }
            // Retry appears only when the quote failed. A purchase error keeps `prepared`, so the
            // user presses Buy again instead.
            if (message.isNotBlank()) { Text(message, color = MaterialTheme.colorScheme.error); if (prepared == null) OutlinedButton({ retryKey++ }, enabled = !checking) { Text("Retry") } }
            // `optBoolean` returns false for a missing field, so a quote without
            // `purchasesEnabled` also shows this notice. A null `prepared` compares as null and
            // shows nothing.
            if (prepared?.optBoolean("purchasesEnabled") == false) Text("Purchases are currently disabled by Velmora.")
            // `purchasing` is set before the launch so the button disables on the same tap. On
            // success, `selectedOrder` is set before `selection` is cleared, so the next view is
            // the order detail. `policyVersion` is sent only when one was fetched.
            Button(onClick = { purchasing = true; message = ""; scope.launch {
                try {
                    val option = selection ?: return@launch
                    val body = JSONObject().put("country", option.country.toInt()).put("service", option.service)
                        .put("quoteHash", prepared?.optString("quoteHash")).put("idempotencyKey", idempotencyKey)
                    policyVersion?.let { body.put("policyVersion", it) }
                    selectedOrder = api.request(Product.Otp, "/purchases", body).getString("id")
                    selection = null
                } catch (cancelled: CancellationException) { throw cancelled } catch (exception: Exception) {
                    message = exception.message ?: "Payment could not be processed. Please refresh before retrying."
                } finally { purchasing = false }
            } }, Modifier.fillMaxWidth(), enabled = acknowledged && !checking && !purchasing && prepared?.optBoolean("purchasesEnabled") == true) {
                if (purchasing) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
                Text(if (purchasing) "Processing activation…" else "Buy number")
            }
        }
        else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Any edit or clear of the country field drops the chosen country and the service
            // search, which reopens the country list.
            OutlinedTextField(countrySearch, { countrySearch = it; selectedCountry = null; serviceSearch = "" }, Modifier.fillMaxWidth(), label = { Text("Country") }, placeholder = { Text("Search a country") }, leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }, trailingIcon = { if (countrySearch.isNotEmpty()) IconButton({ countrySearch = ""; selectedCountry = null; serviceSearch = "" }) { Text("✕") } }, singleLine = true)
            OutlinedTextField(serviceSearch, { serviceSearch = it }, Modifier.fillMaxWidth(), enabled = selectedCountry != null, label = { Text("Service") }, placeholder = { Text(if (selectedCountry == null) "Choose a country first" else "Search a service") }, leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }, singleLine = true)
            // The country list shows only while typing and before a country is chosen.
            if (selectedCountry == null && countrySearch.isNotBlank()) {
                val matches = countryOptions.filter { matchesCatalogName(it.second, countrySearch) }
                Text("Choose a country", style = MaterialTheme.typography.titleSmall)
                LazyColumn(Modifier.weight(1f)) {
                    // Choosing a country writes its name into the field and enables the service
                    // search.
                    items(matches, key = { it.first }) { option -> TextButton({ focusManager.clearFocus(); selectedCountry = option; countrySearch = option.second; serviceSearch = "" }) { Text(option.second) } }
                    if (matches.isEmpty()) item { Text("No matching countries") }
                }
            } else if (selectedCountry != null) {
                Text(if (serviceSearch.isBlank()) "Popular services first" else "Matching services", style = MaterialTheme.typography.titleSmall)
                // Filtering keeps the preferred-first order from `serviceOptions`.
                val matches = serviceOptions.filter { matchesCatalogName(it.second, serviceSearch) }
                LazyColumn(Modifier.weight(1f)) {
                    items(matches, key = { it.first }) { (code, name) ->
                        TextButton({ pick(selectedCountry!!.first, code) }) { Text(name) }
                    }
                    if (matches.isEmpty()) item { Text("No matching services") }
                }
            } else {
                // Default view when there is no country search and no chosen country.
                Text("Popular in UK, USA & Nigeria", style = MaterialTheme.typography.titleSmall)
                if (loadingFeatured) LinearProgressIndicator(Modifier.fillMaxWidth())
                LazyColumn(Modifier.weight(1f)) {
                    // Every popular service paired with each featured country code
                    val featuredOptions = preferredServices.flatMap { code -> listOf("16", "187", "19").map { it to code } }
                    items(featuredOptions, key = { "${it.first}:${it.second}" }) { (country, code) ->
                        val quote = featuredQuotes["$country:$code"]
                        // A quote wins. With neither a quote nor an error, the request is still
                        // pending. Otherwise the row reads Unavailable.
                        val detail = when {
                            quote != null -> "${moneyText(quote.optString("currency"), quote.optString("amount"))} · Available"
                            featuredErrors["$country:$code"] == null -> "Checking price…"
                            else -> "Unavailable"
                        }
                        // A row cannot be picked until its quote has arrived.
                        TextButton({ pick(country, code) }, enabled = quote != null) {
                            Column(Modifier.fillMaxWidth()) { Text("${services.optString(code, code)} · ${countries.optString(country, country)}"); Text(detail, style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                    // Shown when any row failed. A retry re-requests all 12 pairs, including those
                    // that already succeeded.
                    if (featuredErrors.isNotEmpty()) item { OutlinedButton({ featuredRetry++ }, enabled = !loadingFeatured) { Text("Retry") } }
                }
            }
        }
    }
}
