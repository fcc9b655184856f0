/*
 * Renders support and team-management screens with Jetpack Compose, each keeping its own
 * remembered state and calling the backend through ServiceApi.request. The support screen hands
 * the Dialer product to CustomerCases; for other products it shows a request form, and for Otp it
 * also loads either a ticket list or one ticket's thread depending on the selected id. The team
 * screen loads /team whenever its refresh counter changes. Its invitation, invite, allocation and
 * reclaim buttons go through nativeTeamAction, which bumps that counter on success so the data
 * reloads. Both screens pass their busy or edited state to HoldUpdateWhile.
 */
package com.sydedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Shows the support form. For Otp, the selected ticket id switches between the ticket list and one
 * ticket's thread with a reply box. numberRequest prefills the subject and changes the heading and
 * intro text.
 */
@Composable
fun NativeSupport(
    product: Product,
    api: ServiceApi,
    profile: JSONObject?,
    numberRequest: Boolean = false,
) {
    // Dialer support is handled entirely by CustomerCases, so nothing below runs for that product.
    if (product == Product.Dialer) {
        CustomerCases(api, numberRequest)
        return
    }
    val scope = rememberCoroutineScope()
    // Name and email start from the profile; a missing profile or key gives an empty field.
    val name = remember { mutableStateOf(profile?.optString("name").orEmpty()) }
    val email = remember { mutableStateOf(profile?.optString("email").orEmpty()) }
    val subject = remember {
        mutableStateOf(if (numberRequest) "Number and calling package" else "")
    }
    val message = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Set on any text edit and cleared only after a successful send, so unsent edits keep the hold
    // below active.
    val dirty = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    // null means the list has not loaded yet, which differs from an empty list that shows the
    // no-tickets text.
    val tickets = remember { mutableStateOf<List<JSONObject>?>(null) }
    // An empty string means no ticket is open; a non-empty id drives the thread load and the reply
    // and close paths.
    val selected = remember { mutableStateOf("") }
    val thread = remember { mutableStateOf<JSONObject?>(null) }
    // Incremented after each successful close, reply or request to rerun the loading effect.
    val refresh = remember { mutableIntStateOf(0) }
    // Sent as idempotencyKey with a new request and kept across failed attempts, so a retry after
    // an error reuses the same key; it is replaced only after success.
    val requestKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Passes true while a send is in flight or the form has unsent edits.
    HoldUpdateWhile("support-form", busy.value || dirty.value)
    // Reruns when the product, the refresh counter or the selected id changes: clearing the
    // selection reloads the list, and picking a ticket loads its thread.
    LaunchedEffect(product, refresh.intValue, selected.value) {
        if (product == Product.Otp) try {
            if (selected.value.isEmpty())
                // A response without an items array gives an empty list rather than null.
                tickets.value = api.request(product, "/support")
                    .optJSONArray("items")?.objects() ?: emptyList()
            else thread.value = api.request(product, "/support/${selected.value}")
            error.value = ""
        } catch (e: Exception) {
            error.value = e.message ?: "Couldn't load support"
        }
    }
    Text(if (numberRequest) "Request a business number" else "Support", style = MaterialTheme.typography.headlineSmall)
    if (numberRequest) Text("Tell Corvanta which country, number and package you need. We’ll confirm availability and contact you.")
    if (product == Product.Otp && selected.value.isNotEmpty()) {
        TextButton(onClick = { selected.value = ""; thread.value = null }) {
            Text("Back to tickets")
        }
        thread.value?.let { value ->
            val data = value.optJSONObject("ticket") ?: value
            Text(data.optString("subject"), fontWeight = FontWeight.SemiBold)
            Text(data.optString("status"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            value.optJSONArray("messages")?.objects()?.forEach { item ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(item.optString("sender_role"), style = MaterialTheme.typography.labelSmall)
                        Text(item.optString("body"))
                        // take(16) keeps the first 16 characters, which for an ISO-8601 timestamp
                        // is the date plus hours and minutes.
                        Text(item.optString("created_at").take(16), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    } else {
        if (product == Product.Dialer) {
            OutlinedTextField(name.value, { name.value = it; dirty.value = true }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email.value, { email.value = it; dirty.value = true }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth())
        }
        OutlinedTextField(subject.value, { subject.value = it; dirty.value = true }, label = { Text("Subject") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
    }
    // First ticket whose status is anything other than closed or resolved. It is null while
    // tickets are unloaded, and for products other than Otp, because only Otp loads the list.
    val active = tickets.value?.firstOrNull { it.optString("status") !in listOf("closed", "resolved") }
    // While an unfinished ticket exists, the send button below stays disabled for new requests;
    // only replying to that ticket is offered.
    if (selected.value.isBlank() && active != null) {
        Text("Close your previous case or wait for it to be resolved before creating another.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = { selected.value = active.optString("id") }) { Text("Reply to current case") }
    }
    // The close button also shows while the thread is still loading, because a null thread yields
    // a null status, which is not in the list.
    if (selected.value.isNotBlank() && thread.value?.optJSONObject("ticket")
            ?.optString("status") !in listOf("closed", "resolved")) TextButton(onClick = {
        busy.value = true
        scope.launch {
            runCatching {
                // The response replaces the thread, and the refresh bump then reloads it because
                // the selection is still set.
                thread.value = api.request(product, "/support/${selected.value}/close", JSONObject())
            }.onSuccess { refresh.intValue++; error.value = "" }
                .onFailure { error.value = it.message ?: "Couldn't close case" }
            busy.value = false
        }
    }, enabled = !busy.value) { Text("Close case") }
    OutlinedTextField(message.value, { message.value = it; dirty.value = true }, label = { Text(if (selected.value.isBlank()) "How can we help?" else "Your reply") }, modifier = Modifier.fillMaxWidth(), minLines = 3, maxLines = 7)
    if (product == Product.Dialer) Row {
        Checkbox(consent.value, { consent.value = it })
        Text("I agree to be contacted about this enquiry.", Modifier.padding(top = 12.dp))
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    if (notice.value.isNotBlank()) Text(notice.value, color = callGreen)
    // A reply needs at least 1 character after trimming, and a new request needs at least 10. For
    // example, "thanks" (6 characters) can be sent as a reply but not as a new request.
    val minimum = if (product == Product.Otp && selected.value.isNotBlank()) 1 else 10
    // Sending also needs a selected ticket or no unfinished ticket, and for products other than
    // Otp the consent flag must be true.
    val enabled = !busy.value && (selected.value.isNotBlank() || active == null) &&
        message.value.trim().length >= minimum &&
        (product == Product.Otp || consent.value)
    Button(onClick = {
        busy.value = true
        error.value = ""
        scope.launch {
            if (selected.value.isNotBlank()) runCatching {
                api.request(
                    product,
                    "/support/${selected.value}/reply",
                    JSONObject().put("message", message.value.trim()),
                )
                // These run only after the request returns without throwing, so a failed reply
                // keeps the ticket open and the text intact. Clearing the selection returns to the
                // list and triggers its reload.
                selected.value = ""
                message.value = ""
            }.onSuccess {
                notice.value = "Reply sent"
                dirty.value = false
                refresh.intValue++
            }.onFailure {
                error.value = it.message ?: "Couldn't send reply"
            } else runCatching {
                // For Otp, consent is sent as true because the consent checkbox is shown only for
                // Dialer.
                api.request(
                    product,
                    "/support",
                    JSONObject()
                        .put("name", name.value.trim())
                        .put("email", email.value.trim())
                        .put("subject", subject.value.trim())
                        .put("message", message.value.trim())
                        .put("consent", consent.value || product == Product.Otp)
                        .put("idempotencyKey", requestKey.value),
                )
                // The response body is not used; the block evaluates to Unit.
                Unit
            }.onSuccess {
                notice.value = "Support request sent"
                message.value = ""
                dirty.value = false
                refresh.intValue++
                requestKey.value = UUID.randomUUID().toString()
            }.onFailure { error.value = it.message ?: "Couldn't submit" }
            // Reset after either outcome, once the request has finished.
            busy.value = false
        }
    }, enabled = enabled) {
        Text(if (busy.value) "Sending..." else if (selected.value.isBlank()) "Send request" else "Send reply")
    }
    if (product == Product.Otp && selected.value.isBlank()) {
        Text("Your support tickets", style = MaterialTheme.typography.titleMedium)
        // Tapping a ticket selects its id, which loads its thread, and clears any earlier notice.
        tickets.value?.forEach { item ->
            ListItem(
                headlineContent = { Text(item.optString("subject")) },
                supportingContent = {
                    Text("${item.optString("status")} · ${item.optString("created_at").take(10)}")
                },
                modifier = Modifier.clickable { selected.value = item.optString("id"); notice.value = "" },
            )
            HorizontalDivider()
        }
        // Shown only once the list has loaded and is empty, not while it is still null.
        if (tickets.value?.isEmpty() == true) Text("No support tickets yet")
    }
}

/**
 * Shows pending invitations to everyone. A profile with role manager also sees the minute pool,
 * members, invite form, numbers, sent invites and a dialog to move minutes to or from a member.
 */
@Composable
fun NativeTeam(api: ServiceApi, profile: JSONObject?) {
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val refresh = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val member = remember { mutableStateOf<JSONObject?>(null) }
    val amount = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Team changes go through nativeTeamAction with this screen's state.
    fun action(path: String, body: JSONObject) = nativeTeamAction(scope, busy, api, notice, refresh, email, name, amount, member, error, path, body)

    // True while a change is in flight, any invite or amount field has text, or a member dialog is
    // open.
    HoldUpdateWhile("team-edit", busy.value || name.value.isNotBlank() || email.value.isNotBlank() || amount.value.isNotBlank() || member.value != null)
    // Loads on entry and again on every refresh bump, whether that comes from a successful action
    // or from the Retry button.
    LaunchedEffect(refresh.intValue) {
        try {
            data.value = api.request(Product.Dialer, "/team")
            error.value = ""
        } catch (e: Exception) {
            error.value = e.message ?: "Couldn't load team"
        }
    }
    Text("Team", style = MaterialTheme.typography.headlineSmall)
    if (error.value.isNotBlank()) { Text(error.value, color = MaterialTheme.colorScheme.error); TextButton({ refresh.intValue++ }) { Text("Retry") } }
    if (notice.value.isNotBlank()) Text(notice.value, color = callGreen)
    // The spinner shows only before the first load succeeds; later reloads keep the old data on
    // screen.
    if (data.value == null && error.value.isBlank()) CircularProgressIndicator()
    data.value?.let { value ->
        val invites = value.optJSONArray("invites")?.objects().orEmpty()
        Text("Invitations", style = MaterialTheme.typography.titleMedium)
        if (invites.isEmpty()) Text("No pending invitations", color = MaterialTheme.colorScheme.onSurfaceVariant)
        invites.forEach { invite -> OutlinedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(invite.optString("organizationName").ifBlank { "Organization invitation" }, fontWeight = FontWeight.SemiBold)
                Text(invite.optString("managerName"))
                Text(invite.optString("managerEmail"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(invite.optString("role").replaceFirstChar { it.uppercaseChar() })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({
                        action("/team/invitations/${invite.optString("id")}", JSONObject().put("action", "accept"))
                    }, enabled = !busy.value) { Text("Accept") }
                    TextButton({
                        action("/team/invitations/${invite.optString("id")}", JSONObject().put("action", "decline"))
                    }, enabled = !busy.value) { Text("Decline") }
                }
            }
        }}
        // Only a role of exactly manager unlocks this section; the invitations above show for
        // every role.
        if (profile?.optString("role") == "manager") {
            // The fallback shows a dash when pool is absent.
            DataRow("Minute pool", value.optString("pool", "—"))
            DataRow("Package expiry", value.optString("expiry").take(10))
            Text("Members", style = MaterialTheme.typography.titleMedium)
            value.optJSONArray("members")?.objects()?.forEach { item ->
                OutlinedCard(Modifier.fillMaxWidth().clickable { member.value = item }) { Column(Modifier.padding(16.dp)) {
                    Text(item.optString("name"), fontWeight = FontWeight.SemiBold)
                    Text(item.optString("email"))
                    DataRow("Minutes remaining", item.optString("minutesRemaining"))
                    // org.json's optString can return the text null for a JSON null value, so that
                    // text and blank numbers are hidden.
                    item.optString("phoneNumber").takeIf { it != "null" }?.takeIf(String::isNotBlank)?.let { Text(it) }
                }}
            }
            Text("Invite a member", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(name.value, { name.value = it }, label = { Text("Member name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email.value, { email.value = it }, label = { Text("Member email") }, modifier = Modifier.fillMaxWidth())
            // Enabled once the email contains an at sign; the name may be empty.
            Button(onClick = {
                action("/team/invite", JSONObject().put("name", name.value).put("email", email.value))
            }, enabled = !busy.value && email.value.contains('@')) { Text("Send invitation") }
            Text("Team numbers", style = MaterialTheme.typography.titleMedium)
            value.optJSONArray("numbers")?.objects()?.forEach { number ->
                DataRow(number.optString("number"), number.optString("status"))
            }
            value.optJSONArray("sentInvites")?.objects()?.forEach { invite ->
                DataRow(invite.optJSONObject("recipient")?.optString("email") ?: "Invitation", invite.optString("status"))
            }
        }
    }
    // Tapping outside closes the dialog only when no change is in flight. Save sends the amount as
    // minuteAllocation and needs a value above 0. Integer.parseInt is reached only when
    // toIntOrNull succeeds, because the field keeps only digits and each button's enabled check
    // uses toIntOrNull. For example, 99999999999 exceeds Int, gives null, counts as 0 and disables
    // both buttons.
    member.value?.let { selected ->
        AlertDialog(onDismissRequest = { if (!busy.value) member.value = null }, confirmButton = {
            Button(onClick = {
                action("/team/members/${selected.getString("_id")}", JSONObject().put("minuteAllocation", Integer.parseInt(amount.value)))
            }, enabled = !busy.value && (amount.value.toIntOrNull() ?: 0) > 0) { Text("Save") }
        }, dismissButton = { Row {
            TextButton({
                // Reclaim sends the amount with operation reclaim and needs at least 10; entering
                // 9 leaves it disabled.
                action("/team/members/${selected.getString("_id")}/minutes", JSONObject().put("amount", Integer.parseInt(amount.value)).put("operation", "reclaim"))
            }, enabled = !busy.value && (amount.value.toIntOrNull() ?: 0) >= 10) { Text("Reclaim") }
            // Receives the same state holders that nativeTeamAction uses.
            AllocateMinutesButton(scope, api, selected, busy, amount, notice, refresh, email, name, member, error).Content()
            // Cancel clears the amount as well as the selection, so the next dialog starts empty.
            TextButton({ member.value = null; amount.value = "" }, enabled = !busy.value) { Text("Cancel") }
        } }, title = { Text(selected.optString("name")) }, text = { Column {
            Text("Transfer whole minutes between your pool and this member.")
            // Non-digit characters are dropped as typed, so pasting 1,200 gives 1200.
            OutlinedTextField(amount.value, { amount.value = it.filter(Char::isDigit) }, label = { Text("Minutes") })
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        } })
    }
}

// Sends a team change, then clears the form and reloads the team on success.
internal fun nativeTeamAction(scope: CoroutineScope, busy: MutableState<Boolean>, api: ServiceApi, notice: MutableState<String>, refresh: MutableIntState, email: MutableState<String>, name: MutableState<String>, amount: MutableState<String>, member: MutableState<JSONObject?>, error: MutableState<String>, path: String, body: JSONObject) {
    // Ignores the call while another change is running, so a double tap sends one request.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            // Shows the server's message field when present, otherwise Updated.
            notice.value = api.request(Product.Dialer, path, body).optString("message", "Updated")
            // Bumping refresh reloads /team. The inputs and the dialog are cleared only on
            // success, so after a failure the values stay for another try.
            refresh.intValue++
            email.value = ""
            name.value = ""
            amount.value = ""
            member.value = null
            error.value = ""
        } catch (e: Exception) {
            error.value = e.message ?: "Couldn't update team"
        } finally {
            // Runs on success and failure alike, re-enabling the buttons.
            busy.value = false
        }
    }
}
