/*
 * Renders one invoice card from a JSON object. The header shows the asset, network, status and
 * wallet credit. Pending or confirming invoices also get payment details, copy and wallet buttons,
 * and a transaction ID field for verification. The caller owns the shared state: clock, selected
 * id, error text, busy flag, credited ids and account data. Verification runs on the given scope,
 * calls checkPayment and then accountData, and clears busy in finally so the button re-enables
 * even after a failure.
 */
package com.sydedex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ColumnScope.InvoiceCardContent(
    invoice: JSONObject,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    api: ServiceApi,
    onCredit: () -> Unit,
    now: MutableLongState,
    selected: MutableState<String>,
    context: Context,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    credited: MutableState<Set<String>>,
    data: MutableState<JSONObject>,
) {
    val status = invoice.optString("status")
    // Only these two statuses show payment actions. Review and expired show a warning, and any
    // other status shows just the header lines.
    val active = status in listOf("pending", "confirming")
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${invoice.optString("asset")} · ${invoice.optString("network")} · $status", style = MaterialTheme.typography.titleMedium)
        Text("Wallet credit: ${invoice.optString("currency")} ${invoice.optString("paid")} + bonus ${invoice.optString("bonus")}")
        if (active) {
            // A missing or unparsable expiresAt falls back to a deadline of 0. Any non-negative
            // now, such as 1000, is then at or past it, so the invoice counts as expired and Pay
            // is hidden.
            val expired = now.longValue >= runCatching { Instant.parse(invoice.optString("expiresAt")).toEpochMilli() }.getOrDefault(0L)
            if (!expired) Button(onClick = { selected.value = invoice.optString("id") }) { Text("Pay") }
            Text("Send exactly ${invoice.optString("sendAmount")} ${invoice.optString("asset")}")
            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(invoice.optString("sendAmount"))) }) { Text("Copy amount") }
            Text(invoice.optString("address"))
            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(invoice.optString("address"))) }) { Text("Copy address") }
            // Blank values and the literal text "null" that optString yields for JSON null both
            // count as absent.
            invoice.optString("tokenContract").takeIf { it.isNotBlank() && it != "null" }
                ?.let { Text("Token contract / mint: $it", style = MaterialTheme.typography.bodySmall) }
            Text("Pay before ${invoice.optString("expiresAt")}. Fee is paid separately. Incorrect amounts or networks require support.", style = MaterialTheme.typography.bodySmall)
            // If no installed app handles the payment URI, startActivity throws and the hint is
            // shown in the shared error state instead.
            invoice.optString("paymentUri").takeIf { it.isNotBlank() && it != "null" }?.let { uri ->
                OutlinedButton(onClick = {
                    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
                    catch (_: Exception) { error.value = "Install a compatible wallet, or copy the address and exact amount." }
                }) { Text("Open wallet") }
            }
            Text("Confirmations: ${invoice.optInt("confirmations")} / ${invoice.optInt("requiredConfirmations")}")
            // Keyed on the invoice id, so the typed transaction ID persists across recompositions
            // but resets when this card shows a different invoice.
            val tx = remember(invoice.optString("id")) { mutableStateOf("") }
            OutlinedTextField(tx.value, { tx.value = it }, label = { Text("Transaction ID") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // Since busy is shared, one running verification disables this button on every card
            // using the same state.
            TextButton(
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            val updated = api.checkPayment(invoice.optString("id"), tx.value)
                            // The credited set makes onCredit fire at most once per invoice id,
                            // even when a credited invoice is verified again.
                            if (updated.optString("status") == "credited" && updated.optString("id") !in credited.value) {
                                credited.value = credited.value + updated.optString("id")
                                onCredit()
                            }
                            // Account data is refreshed after every check that doesn't throw,
                            // whatever the returned status. The error is cleared only after both
                            // calls succeed.
                            data.value = api.accountData()
                            error.value = ""
                        } catch (exception: Exception) {
                            // A null exception message becomes an empty string, which also clears
                            // any shown error.
                            error.value = exception.message.orEmpty()
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value && tx.value.isNotBlank(),
            ) { Text("I paid — verify payment") }
        } else if (status in listOf("review", "expired")) {
            Text("Do not pay this invoice. If you already sent funds, contact support with invoice ${invoice.optString("id")} and the transaction ID.")
        }
        // JSON null maps to empty, and a blank code hides this notice. It appears for any status,
        // not only active ones.
        invoice.optString("errorCode").takeIf { it != "null" }.orEmpty().takeIf { it.isNotBlank() }?.let { Text("Verification is delayed. Keep your transaction ID; do not pay again.") }
    }
}
