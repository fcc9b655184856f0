package com.sydedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Renders one list row for the screen named by path, with an optional expanded detail section.
 * Shared state holders are passed in so row actions can update the screen around the list.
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
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The click lambda is rebuilt only when one of these keys changes, so recomposition
            // doesn't hand clickable a new instance every time.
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
                    // A blank title means the caller's name and number are unknown, so a fixed
                    // label stands in.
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
                        // The direction arrow appears only on the call list. Its image and tint
                        // are chosen by the caller.
                        if (path == "/calls") {
                            Icon(
                                imageVector = arrow,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = arrowColor
                            )
                        }
                        // Locked messages show a fixed placeholder instead of their text. Missing
                        // fields come back from optString as "", which gives an empty line rather
                        // than an error.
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
                // The trailing element depends on path. Any path not listed here, such as
                // "/messages", shows the creation time.
                when (path) {
                    "/contacts" -> {
                        val contactAction = remember(connected, scope, api, id, errorState) {
                            {
                                onContactAction(connected, scope, api, id, refreshState, errorState)
                            }
                        }
                        IconButton(onClick = contactAction) { ContactIconContent(item = item) }
                    }
                    "/voicemail" -> {
                        val durationText = durationLabel(item.optInt("duration"))
                        Text(text = durationText, color = TextGray, fontSize = 12.sp)
                    }
                    "/calls" -> {
                        // Keyed on dial and number only, since dialAction uses nothing else.
                        val callDial = remember(dial, number) {
                            {
                                dialAction(dial, number)
                            }
                        }
                        IconButton(onClick = callDial) { CallIconContent(title = title) }
                    }
                    else -> {
                        val msgTime = timeLabel(item.optString("createdAt"))
                        Text(text = msgTime, color = TextGray, fontSize = 10.sp)
                    }
                }
            }
            // The expanded details never appear for contacts, even when expanded is true.
            if (expanded && path != "/contacts") {
                if (path == "/calls") {
                    SelectionContainer { NumberText(number = number) }
                }
                if (path == "/calls") {
                    // Incoming is tested before missed, so a call with both flags set reads as
                    // "Incoming call".
                    val direction = if (incoming) "Incoming call" else if (missed) "Missed call" else "Outgoing call"
                    // optInt yields 0 when "duration" is absent, so the label shows a zero
                    // duration.
                    val durationStr = durationLabel(item.optInt("duration"))
                    val detailText = "$direction · $durationStr"
                    Text(
                        text = detailText,
                        modifier = Modifier.padding(start = 60.dp, bottom = 16.dp),
                        color = TextGray,
                        fontSize = 13.sp
                    )
                }
                // A recording is offered only when the flag is set and no deletion time exists.
                // optString returns "" for a missing key but the text "null" for an explicit JSON
                // null, so both count as "not deleted".
                if (path == "/voicemail") {
                    AudioPlayback(api = api, path = "/voicemail/$id/play")
                } else if (path == "/calls" && item.optBoolean("hasRecording") &&
                    (item.optString("recordingDeletedAt").isBlank() ||
                            item.optString("recordingDeletedAt") == "null")
                ) {
                    Text(text = "Recording", modifier = Modifier.padding(start = 16.dp), color = TextGray, fontSize = 12.sp)
                    AudioPlayback(api = api, path = "/calls/$id/recording/play")
                }
                // Separates the details above from the action buttons below.
                HorizontalDivider(color = Color(0xFFE7EAEE))
                val quickDial = remember(dial, number) {
                    {
                        dialAction(dial, number)
                    }
                }
                TextButton(onClick = quickDial, modifier = Modifier.fillMaxWidth()) { TextButtonContent(title = title) }
                // Voicemail rows offer calling back but no message action.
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
