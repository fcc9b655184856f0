/*
 * Compose screens for the Dialer's calls, messages, voicemail and contacts, plus dashboard,
 * performance and recordings panels, all loaded through ServiceApi requests. CommunicationScreen
 * loads rows in a LaunchedEffect and keeps state holders per path: rows, error, the refresh
 * counter, the open thread, the selected row and the draft. It then shows either one number's
 * message thread with a composer or a filtered list. Each list item is built by
 * CommunicationRowContent, whose clicks call top-level helpers that write back into those shared
 * holders. Bumping the refresh counter re-runs the loading effect. AudioPlayback fetches audio
 * lazily and owns the player and the downloaded file until it leaves composition.
 */
package com.sydedex.app

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One list row, built from values CommunicationScreen has already worked out for an item, together
 * with the screen's own state holders. It keeps no state of its own. CommunicationScreen
 * constructs it and calls invoke at once, so all memory between recompositions lives in the
 * remember calls inside invoke or in the holders passed in.
 */
private class CommunicationRowContent(
    private val path: String,
    private val threadState: MutableState<String>,
    private val number: String,
    private val selectedState: MutableState<String>,
    private val expanded: Boolean,
    private val id: String,
    private val connected: Boolean,
    private val scope: CoroutineScope,
    private val api: ServiceApi,
    private val incoming: Boolean,
    private val missed: Boolean,
    private val item: JSONObject,
    private val dial: (String) -> Unit,
    private val message: (String) -> Unit,
    private val title: String,
    private val errorState: MutableState<String>,
    private val arrow: ImageVector,
    private val arrowColor: Color,
    private val refreshState: MutableIntState
) {
    /**
     * Draws a header row of avatar, title, subtitle and a trailing action. When the row is
     * expanded it adds a detail block below with the number, call details, audio and the call-back
     * and message buttons.
     */
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Every value the click lambda captures is also a remember key, so a changed row never
            // reuses a lambda built with stale values. Toggling expanded builds a new lambda whose
            // next tap does the opposite.
            val rowClick = remember(path, threadState, number, selectedState, expanded, id, connected, scope, api) {
                {
                    onRowClick(path, threadState, number, selectedState, expanded, id, connected, scope, api)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = rowClick)
                    .padding(horizontal = 4.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                PersonAvatar(title)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title already falls back to the number, so this text shows only when the
                    // item has neither a usable name nor a number.
                    val labelText = if (title.isBlank()) "Number withheld" else title
                    Text(
                        text = labelText,
                        fontWeight = FontWeight.Medium,
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        if (path == "/calls") {
                            Icon(
                                imageVector = arrow,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = arrowColor
                            )
                        }
                        // Missing JSON keys read as an empty string through optString. A locked
                        // message shows a fixed placeholder instead of its text. Calls and
                        // voicemail show their creation time here.
                        val subText = when (path) {
                            "/messages" -> if (item.optBoolean("locked")) "Message received" else item.optString("text")
                            "/contacts" -> item.optString("phone")
                            else -> timeLabel(item.optString("createdAt"))
                        }
                        Text(
                            text = subText,
                            color = TextGray,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                // The trailing slot depends on the path: contacts get a delete button, voicemail
                // its length, calls a dial button, and messages their time.
                when (path) {
                    "/contacts" -> {
                        // Tapping this icon deletes the contact straight away. The helper does
                        // nothing while offline.
                        val contactAction = remember(connected, scope, api, id, errorState) {
                            {
                                onContactAction(connected, scope, api, id, refreshState, errorState)
                            }
                        }
                        IconButton(onClick = contactAction) { ContactIconContent(item = item) }
                    }
                    "/voicemail" -> {
                        // durationLabel turns seconds into minutes:seconds, so a duration of 125
                        // shows as 2:05.
                        Text(text = durationLabel(item.optInt("duration")), color = TextGray, fontSize = 12.sp)
                    }
                    "/calls" -> {
                        val callDial = remember(dial, number) {
                            {
                                dialAction(dial, number)
                            }
                        }
                        IconButton(onClick = callDial) { CallIconContent(title = title) }
                    }
                    else -> {
                        Text(text = timeLabel(item.optString("createdAt")), color = TextGray, fontSize = 10.sp)
                    }
                }
            }
            // Message rows never expand, because tapping one opens the thread instead. Contacts
            // show no detail block even when they are selected.
            if (expanded && path != "/contacts") {
                if (path == "/calls") {
                    SelectionContainer { NumberText(number = number) }
                }
                if (path == "/calls") {
                    // incoming is checked before missed. A call whose type is incoming and whose
                    // status says missed reads "Incoming call" here, while its arrow shows the
                    // missed icon.
                    val direction = if (incoming) "Incoming call" else if (missed) "Missed call" else "Outgoing call"
                    val durationStr = durationLabel(item.optInt("duration"))
                    val detailText = "$direction · $durationStr"
                    Text(
                        text = detailText,
                        modifier = Modifier.padding(start = 60.dp, bottom = 16.dp),
                        color = TextGray,
                        fontSize = 13.sp
                    )
                }
                // Voicemail always offers playback. A call recording is offered only when
                // hasRecording is true and recordingDeletedAt is blank or the text "null", which
                // is what optString returns for a JSON null.
                if (path == "/voicemail") {
                    AudioPlayback(api = api, path = "/voicemail/$id/play")
                } else if (path == "/calls" && item.optBoolean("hasRecording") &&
                    (item.optString("recordingDeletedAt").isBlank() ||
                            item.optString("recordingDeletedAt") == "null")
                ) {
                    Text(text = "Recording", modifier = Modifier.padding(start = 16.dp), color = TextGray, fontSize = 12.sp)
                    AudioPlayback(api = api, path = "/calls/$id/recording/play")
                }
                HorizontalDivider(color = Color(0xFFE7EAEE))
                // dialAction ignores a blank number, so a withheld caller's button does nothing.
                val quickDial = remember(dial, number) {
                    {
                        dialAction(dial, number)
                    }
                }
                TextButton(onClick = quickDial, modifier = Modifier.fillMaxWidth()) { CallBackButtonContent(title = title) }
                // Voicemail rows get only the call-back button.
                if (path != "/voicemail") {
                    val openMsg = remember(message, number) {
                        {
                            messageAction(message, number)
                        }
                    }
                    TextButton(onClick = openMsg, modifier = Modifier.fillMaxWidth()) { MessageButtonContent(title = title) }
                }
            }
        }
    }
}

/**
 * Secondary text colour, shared with the other screens that use this file's rows.
 */
val TextGray = Color(0xFF657078)

/**
 * The Dialer list for path (/calls, /messages, /voicemail or /contacts), filtered by the top-bar
 * query. On /messages a tapped row, or a non-blank initialNumber, opens that number's thread with
 * a composer.
 */
@Composable
fun CommunicationScreen(
    path: String,
    api: ServiceApi,
    connected: Boolean,
    query: String,
    profile: JSONObject?,
    initialNumber: String,
    dial: (String) -> Unit,
    message: (String) -> Unit,
    detailOpen: (Boolean) -> Unit,
    resumeCount: Int
) {
    // Coroutine scope tied to this composable. Row actions and sends launched on it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Every holder below is keyed on path, so switching tabs starts over with no rows, no thread,
    // no selection and an empty draft. A null rows value means nothing has loaded yet.
    val rows = remember(path) { mutableStateOf<List<JSONObject>?>(null) }
    val error = remember(path) { mutableStateOf("") }
    val refresh = remember(path) { mutableIntStateOf(0) }
    // initialNumber is read only when the holder is created. If it changes later without a path
    // change, no thread is reopened.
    val thread = remember(path) { mutableStateOf(if (path == "/messages") initialNumber else "") }
    val selected = remember(path) { mutableStateOf("") }
    val text = remember(path) { mutableStateOf("") }
    // One UUID per path, kept in state and handed to sendMessage together with the draft.
    val requestId = remember(path) { mutableStateOf(UUID.randomUUID().toString()) }
    val busy = remember(path) { mutableStateOf(false) }
    // Reloads when connectivity, the refresh counter or the activity's resume count changes. The
    // rows stay while reloading, so an open thread does not flicker.
    LaunchedEffect(path, connected, refresh.intValue, resumeCount) {
        // When offline, no request is sent and the list is empty, so the "No … yet" text shows
        // instead of a spinner.
        if (!connected) { rows.value = emptyList(); return@LaunchedEffect }
        try {
            val response = api.request(Product.Dialer, path)
            // The first array found wins, tried in this order: items, voicemails, messages, calls,
            // contacts. If none is present, the throw reaches the catch below and its message
            // becomes the error text.
            rows.value = (response.optJSONArray("items") ?: response.optJSONArray("voicemails") ?: response.optJSONArray("messages") ?: response.optJSONArray("calls") ?: response.optJSONArray("contacts") ?: error("Unexpected service response")).objects()
            error.value = ""
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "Unable to load. Please try again."
        }
    }
    // Tells the caller whether a thread is open, every time the thread number changes, including
    // when it starts from initialNumber.
    LaunchedEffect(thread.value) { detailOpen(thread.value.isNotBlank()) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
            // Bumping the counter changes a key of the loading effect, which runs the request
            // again.
            TextButton(onClick = { refresh.intValue++ }) { Text("Retry") }
        }
        val list = rows.value
        // The spinner shows only before the first successful load and only while there is no
        // error. Later reloads keep the old rows on screen.
        if (list == null) {
            if (error.value.isBlank()) Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) { CircularProgressIndicator() }
        } else if (thread.value.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { thread.value = "" }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                Text(thread.value, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A thread holds the rows whose number, from or phone exactly equals the open
                // number. The same number written two ways ends up in two separate threads.
                items(list.filter { rowNumber(it) == thread.value }) { item ->
                    val incoming = item.optString("type") == "incoming"
                    // Incoming messages sit on the left, and every other type sits on the right in
                    // a different bubble colour.
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (incoming) Alignment.Start else Alignment.End) {
                        Text(
                            if (item.optBoolean("locked")) "Message received" else item.optString("text"),
                            Modifier.background(if (incoming) Color(0xFFEEF3F1) else Color(0xFFDDF0E4), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                        Text(timeLabel(item.optString("createdAt")), color = TextGray, fontSize = 10.sp)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text("Message") })
                // busy is set before the coroutine starts, which disables Send straight away.
                // Clearing busy, and bumping refresh through the passed callback, is left to
                // sendMessage.
                Button(onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch { sendMessage(api, thread.value, profile, { refresh.intValue++ }, text, requestId, error, busy) }
                }, enabled = text.value.isNotBlank() && !busy.value) { Text("Send") }
            }
        } else {
            // The search is a case-insensitive substring match on number, from, name and text; for
            // example, the query "ali" matches a name "Alice". A contact's phone field is not
            // searched.
            val shown = list.filter { row ->
                query.isBlank() || listOf("number", "from", "name", "text").any { row.optString(it).contains(query, ignoreCase = true) }
            }
            // The empty-state text shows above an empty LazyColumn. A query that is not blank
            // always reads "No results" whatever the path.
            if (shown.isEmpty()) Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), Alignment.Center) {
                Text(if (query.isNotBlank()) "No results" else when (path) { "/calls" -> "No calls yet"; "/messages" -> "No messages yet"; "/voicemail" -> "No voicemail yet"; else -> "No contacts yet" }, color = TextGray)
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(shown) { item ->
                    val id = item.optString("_id")
                    val number = rowNumber(item)
                    // The name is used unless it is blank or the text "null"; otherwise the number
                    // is used, which may itself be empty.
                    val title = item.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: number
                    val incoming = item.optString("type") == "incoming"
                    // Missed is any status containing "missed" in any case, for example "MISSED".
                    // Missed takes precedence over incoming for the arrow and its colour.
                    val missed = item.optString("status").contains("missed", ignoreCase = true)
                    val arrow = if (missed) Icons.AutoMirrored.Filled.CallMissed else if (incoming) Icons.AutoMirrored.Filled.CallReceived else Icons.AutoMirrored.Filled.CallMade
                    val arrowColor = if (missed) Color(0xFFD32F2F) else if (incoming) Blue else callGreen
                    // The constructor takes 19 positional arguments, so their order here must
                    // match the class's parameter list exactly. The trailing () composes the row.
                    CommunicationRowContent(path, thread, number, selected, selected.value == id, id, connected, scope, api, incoming, missed, item, dial, message, title, error, arrow, arrowColor, refresh)()
                }
            }
        }
    }
}

/** The row's phone number: number, then from, then phone (contacts). */
private fun rowNumber(item: JSONObject): String =
    listOf("number", "from", "phone").map { item.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" }.orEmpty()

/** Messages open their thread; other rows expand or collapse. Expanding a voicemail marks it heard (best effort). */
private fun onRowClick(path: String, thread: MutableState<String>, number: String, selected: MutableState<String>, expanded: Boolean, id: String, connected: Boolean, scope: CoroutineScope, api: ServiceApi) {
    // Opening a thread leaves the selection alone. The list reappears with the same row expanded
    // after Back.
    if (path == "/messages") {
        thread.value = number
        return
    }
    // Selecting a new id collapses whichever row was open before. Tapping the expanded row clears
    // the selection.
    selected.value = if (expanded) "" else id
    // The heard request is sent only when a voicemail is being expanded while online. A failure is
    // swallowed, and the list is not reloaded afterwards.
    if (path == "/voicemail" && !expanded && connected) scope.launch { runCatching { api.request(Product.Dialer, "/voicemail/$id/heard", JSONObject()) } }
}

/** Local time for today's items, the day and month otherwise; unparseable text is shown as is. */
private fun timeLabel(createdAt: String): String = runCatching {
    // Instant.parse accepts only ISO-8601 instants such as those ending in Z. Anything else
    // throws, and the raw text is returned in its place.
    val time = Instant.parse(createdAt).atZone(ZoneId.systemDefault())
    // "Today" is judged in the device's zone, so the same item can switch from a time to a day and
    // month after local midnight.
    time.format(DateTimeFormatter.ofPattern(if (time.toLocalDate() == LocalDate.now()) "HH:mm" else "d MMM"))
}.getOrDefault(createdAt)

/** Removes the contact, then reloads the list. */
private fun onContactAction(connected: Boolean, scope: CoroutineScope, api: ServiceApi, id: String, refresh: MutableIntState, error: MutableState<String>) {
    // While offline the tap does nothing and shows no message.
    if (!connected) return
    scope.launch {
        try {
            api.request(Product.Dialer, "/contacts/$id", method = "DELETE")
            // The counter bump reloads the list through CommunicationScreen's effect. A failure
            // leaves the contact listed and shows the error above the list.
            refresh.intValue++
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "Couldn't remove the contact"
        }
    }
}

@Composable
private fun ContactIconContent(item: JSONObject) {
    // This only draws the icon. The delete itself is the onClick of the enclosing IconButton.
    Icon(Icons.Outlined.Delete, "Remove contact", tint = TextGray)
}

/**
 * Minutes are not rolled into hours, so 3725 seconds shows as 62:05.
 */
private fun durationLabel(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

private fun dialAction(dial: (String) -> Unit, number: String) {
    // A blank number is ignored, so withheld numbers are never dialled.
    if (number.isNotBlank()) dial(number)
}

@Composable
private fun CallIconContent(title: String) {
    // The title goes into the content description, so screen readers announce whom the button
    // calls.
    Icon(Icons.Outlined.Call, "Call $title", tint = callGreen)
}

@Composable
private fun NumberText(number: String) {
    // The start padding matches the 60 dp indent of the call detail line below it.
    Text(number, Modifier.padding(start = 60.dp), fontSize = 14.sp)
}

/** Downloads the audio at path on the first play, then plays and pauses it; the file is deleted on dispose. */
@Composable
fun AudioPlayback(api: ServiceApi, path: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These holders are keyed on path, so a new path gets a fresh player, file and flags.
    val player = remember(path) { mutableStateOf<MediaPlayer?>(null) }
    val file = remember(path) { mutableStateOf<File?>(null) }
    val playing = remember(path) { mutableStateOf(false) }
    val loading = remember(path) { mutableStateOf(false) }
    val error = remember(path) { mutableStateOf("") }
    // The onDispose lambda captured the holders from the composition that created it. A path
    // change or leaving composition therefore releases that player and deletes that file, not the
    // new ones.
    DisposableEffect(path) {
        onDispose {
            player.value?.release()
            file.value?.delete()
        }
    }
    Row(Modifier.padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first tap downloads and starts the audio; later taps only pause or resume the same
        // player. The button is disabled while loading, which prevents a second download.
        IconButton(onClick = {
            val current = player.value
            if (current != null) {
                if (playing.value) current.pause() else current.start()
                playing.value = !playing.value
            } else {
                loading.value = true
                error.value = ""
                scope.launch {
                    try {
                        // The file is written under the app's cache directory. It is stored before
                        // the player is built, so it is still deleted on dispose even if prepare
                        // fails.
                        val downloaded = api.audioFile(Product.Dialer, path, context.cacheDir)
                        file.value = downloaded
                        player.value = MediaPlayer().apply {
                            setDataSource(downloaded.path)
                            // On completion the icon flips back to Play. The next tap calls start
                            // on the completed player, which plays from the beginning.
                            setOnCompletionListener { playing.value = false }
                            prepare()
                            start()
                        }
                        playing.value = true
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        error.value = exception.message ?: "Audio is temporarily unavailable"
                    } finally {
                        // Runs after success, failure or cancellation, so the button is enabled
                        // again in each case.
                        loading.value = false
                    }
                }
            }
        }, enabled = !loading.value) {
            Icon(if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing.value) "Pause" else "Play")
        }
        if (loading.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

@Composable
private fun CallBackButtonContent(title: String) {
    // These sit in the TextButton's row content, so the icon, the gap and the label line up
    // horizontally.
    Icon(Icons.Outlined.Call, null)
    Spacer(Modifier.width(8.dp))
    Text("Call back")
}

private fun messageAction(message: (String) -> Unit, number: String) {
    // Unlike dialAction, a blank number is passed on unchanged.
    message(number)
}

@Composable
private fun MessageButtonContent(title: String) {
    Icon(Icons.Outlined.ChatBubbleOutline, null)
    Spacer(Modifier.width(8.dp))
    Text("Message")
}

/**
 * Summary cards, reloaded whenever the profile refreshes. Dialer counts come from /dashboard; OTP
 * shows the wallet balance and the number of orders. A card opens its destination by key.
 */
@Composable
fun LiveDashboard(product: Product, profile: JSONObject?, api: ServiceApi, open: (String) -> Unit) {
    // Each card: key passed to open, label, value.
    val cards = remember(product) { mutableStateOf<List<Triple<String, String, String>>?>(null) }
    // The cards and the error are keyed on product, so switching product clears both until the new
    // load finishes.
    val error = remember(product) { mutableStateOf("") }
    // The profile is a key, so every new profile object reloads the cards, even one with the same
    // contents.
    LaunchedEffect(product, profile) {
        try {
            // The Dialer needs one request. OTP makes two in sequence, and if either fails, no
            // cards are replaced.
            cards.value = if (product == Product.Dialer) {
                val counts = api.request(Product.Dialer, "/dashboard")
                listOf(
                    Triple("calls", "Calls", "calls"), Triple("calls", "Missed calls", "missedCalls"), Triple("messages", "Messages", "messages"),
                    Triple("contacts", "Contacts", "contacts"), Triple("recordings", "Recordings", "recordings")
                ).map { (key, label, field) -> Triple(key, label, counts.optInt(field).toString()) }
            } else {
                val wallet = api.request(Product.Otp, "/wallet")
                val orders = api.request(Product.Otp, "/orders")
                listOf(
                    Triple("wallet", "Balance", wallet.optString("currency") + " " + wallet.optString("available")),
                    Triple("orders", "Orders", ((orders.optJSONArray("items") ?: orders.optJSONArray("orders"))?.length() ?: 0).toString()),
                    Triple("catalog", "Get OTP", "Choose a service")
                )
            }
            // The error is cleared only after a successful load. After a failure, the previous
            // cards stay visible below the error.
            error.value = ""
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "Couldn't load the dashboard"
        }
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    val shown = cards.value
    if (shown == null) {
        // The spinner shows only before any cards exist and while there is no error.
        if (error.value.isBlank()) CircularProgressIndicator()
    } else shown.forEach { (key, label, value) ->
        OutlinedCard(onClick = { open(key) }, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(label, color = TextGray)
                Text(value, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Dialer call statistics from /performance. */
@Composable
fun LivePerformance(api: ServiceApi) {
    val figures = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    // Loads once for the life of the composition. There is no retry, so an error stays until the
    // panel is recomposed from scratch.
    LaunchedEffect(Unit) {
        try {
            figures.value = api.request(Product.Dialer, "/performance")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "Couldn't load performance"
        }
    }
    val value = figures.value
    // The error takes precedence over both the spinner and the figures.
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    else if (value == null) CircularProgressIndicator()
    else {
        DataRow("Total calls", value.optInt("totalCalls").toString())
        DataRow("Incoming", value.optInt("incoming").toString())
        DataRow("Outgoing", value.optInt("outgoing").toString())
        DataRow("Missed", value.optInt("missed").toString())
        DataRow("Answered", value.optInt("answered").toString())
        // The talk and average fields are seconds, shown as minutes:seconds by durationLabel.
        DataRow("Talk time", durationLabel(value.optInt("talkSeconds")))
        DataRow("Average call", durationLabel(value.optInt("averageSeconds")))
    }
}

/** Dialer calls that have a recording, from /recordings; each row plays its recording. */
@Composable
fun LiveRecordings(api: ServiceApi) {
    val rows = remember { mutableStateOf<List<JSONObject>?>(null) }
    val error = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        try {
            // A response without an items array gives an empty list, which shows the empty state
            // rather than an error.
            rows.value = api.request(Product.Dialer, "/recordings").optJSONArray("items")?.objects() ?: emptyList()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "Couldn't load recordings"
        }
    }
    val list = rows.value
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    else if (list == null) CircularProgressIndicator()
    else if (list.isEmpty()) EmptyState("No recordings yet", "Recorded calls appear here.", Icons.Outlined.GraphicEq)
    else list.forEach { item ->
        val number = rowNumber(item)
        // Same title rule as the main list: a usable name, otherwise the number.
        val title = item.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: number
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            PersonAvatar(title)
            Column(Modifier.weight(1f)) {
                Text(title.ifBlank { "Number withheld" }, fontWeight = FontWeight.Medium)
                Text(timeLabel(item.optString("createdAt")) + " · " + durationLabel(item.optInt("duration")), color = TextGray, fontSize = 12.sp)
            }
        }
        // Each recording gets its own AudioPlayback keyed by its path, so every row holds its own
        // player and downloaded file.
        AudioPlayback(api, "/calls/${item.optString("_id")}/recording/play")
        HorizontalDivider(color = Color(0xFFE7EAEE))
    }
}
