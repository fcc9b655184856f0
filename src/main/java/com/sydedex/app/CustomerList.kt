/*
 * Shows a searchable list of rows fetched from the dialer service at the given path, with loading,
 * error, empty and no-results states. A LaunchedEffect fills the rows state, and the body reads it
 * to pick what to draw. The search text filters rows on the client only and never triggers a new
 * request.
 */
package com.sydedex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Voicemail
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import java.util.concurrent.CancellationException

@Composable
fun CustomerList(title: String, path: String, empty: String, api: ServiceApi, connected: Boolean) {
    // All four states are keyed on path, so switching paths starts over with no rows, no error, a
    // zero retry counter and an empty search.
    val rows = remember(path) { mutableStateOf<JSONArray?>(null) }
    val error = remember(path) { mutableStateOf("") }
    val refresh = remember(path) { mutableIntStateOf(0) }
    val search = remember(path) { mutableStateOf("") }
    // The effect restarts whenever the path, the connectivity flag or the retry counter changes.
    LaunchedEffect(path, connected, refresh.intValue) {
        // Clearing rows to null makes the body show the spinner while the request runs.
        rows.value = null; error.value = ""
        // When offline, an empty array is used, so the caller's empty text is shown instead of an
        // error.
        if (!connected) { rows.value = JSONArray(); return@LaunchedEffect }
        try {
            val response = api.request(Product.Dialer, path)
            // The first array found among these keys is used. If none is found, error() throws an
            // IllegalStateException, which the generic catch below turns into the "Unexpected
            // service response" message.
            rows.value = response.optJSONArray("items") ?: response.optJSONArray("voicemails") ?: response.optJSONArray("messages") ?: response.optJSONArray("calls") ?: error("Unexpected service response")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted or left effect stops quietly instead of
            // showing an error.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Unable to load. Please try again."
        }
    }
    if (title.isNotEmpty()) Text(title, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
    OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Search") }, leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) }, singleLine = true, shape = CircleShape)
    if (error.value.isNotEmpty()) {
        Text(error.value, color = MaterialTheme.colorScheme.error)
        // Bumping the counter changes an effect key, which reruns the request.
        TextButton(onClick = { refresh.intValue++ }) { Text("Retry") }
    } else if (rows.value == null) {
        Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) { CircularProgressIndicator() }
    } else {
        val items = rows.value!!
        // A row matches when any of number, from, name or text contains the search text, ignoring
        // case. A blank search keeps every row.
        val list = (0 until items.length()).map { items.getJSONObject(it) }.filter { row ->
            search.value.isBlank() || listOf("number", "from", "name", "text").any { row.optString(it).contains(search.value, ignoreCase = true) }
        }
        // The caller's empty text is shown only with no search. Otherwise "No results" means the
        // filter removed every row.
        if (list.isEmpty()) Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), Alignment.Center) { Text(if (search.value.isBlank()) empty else "No results", color = Muted) }
        list.forEach { row ->
            val number = row.optString("number", row.optString("from", "Unknown"))
            ListItem(
                headlineContent = { Text(row.optString("name", number), fontWeight = FontWeight.SemiBold) },
                supportingContent = { Text(if (path == "/messages") if (row.optBoolean("locked")) "Message received" else row.optString("text") else row.optString("status", row.optString("type", "Voicemail"))) },
                leadingContent = { Icon(if (path == "/messages") Icons.Outlined.ChatBubbleOutline else if (path == "/voicemail") Icons.Outlined.Voicemail else Icons.Outlined.Call, contentDescription = null, tint = Blue) },
                trailingContent = { Text(row.optString("createdAt").take(10), color = Muted, fontSize = 11.sp) },
                colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
