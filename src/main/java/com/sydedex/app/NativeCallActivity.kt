/*
 * Shows a full-screen call screen that can appear over the lock screen and turn the display on. It
 * reads the call from NativeCalls.state and error text from NativeCalls.failure, and sends each
 * tap back through NativeCalls. onCreate sets the window flags and then composes the UI. Per-call
 * UI state is keyed on call.id, so a new call starts fresh. Effects keyed on the call's id and
 * phase close the screen, fetch server capabilities, dismiss the keyguard, count seconds and run a
 * pending answer. In this file, every answer first goes through a RECORD_AUDIO permission request,
 * and requestedCall ties the result to the call that asked.
 */
package com.sydedex.app

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AddIcCall
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.SwapCalls
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeCallActivity : ComponentActivity() {
    /**
     * Counter that Compose observes. onNewIntent bumps it, and it keys the effect that runs
     * answerPending, so an intent delivered to an already open screen is checked for the "answer"
     * extra again.
     */
    private var answerRevision by mutableIntStateOf(0)

    override fun onResume() {
        super.onResume()
        // callUiVisible is true only between onResume and onPause, so NativeCalls can tell whether
        // this screen is in the foreground.
        NativeCalls.callUiVisible = true
    }

    override fun onPause() {
        NativeCalls.callUiVisible = false
        super.onPause()
    }

    override fun onNewIntent(next: Intent) {
        super.onNewIntent(next)
        // Replaces the activity's intent so that answerPending reads the newest extras rather than
        // those of the launch intent; this must happen before the revision bump below triggers the
        // effect.
        intent = next
        answerRevision += 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added per-activity methods for showing over the lock screen; older versions fall
        // back to the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            // Every new value emitted by NativeCalls.state recomposes the screen; the effects
            // below compare its id and phase.
            val call by NativeCalls.state.collectAsState()
            val error = remember { mutableStateOf("") }
            val requestedCall = remember { mutableStateOf("") }
            val scope = rememberCoroutineScope()
            val failure by NativeCalls.failure.collectAsState()
            // Keyed on call.id, so when a different call arrives the keypad, number field, busy
            // flag and server-readiness flags all reset to closed or false instead of carrying
            // over.
            val keypad = remember(call.id) { mutableStateOf(false) }
            val transfer = remember(call.id) { mutableStateOf(false) }
            val destination = remember(call.id) { mutableStateOf("") }
            val actionBusy = remember(call.id) { mutableStateOf(false) }
            val recordReady = remember(call.id) { mutableStateOf(false) }
            val transferReady = remember(call.id) { mutableStateOf(false) }
            val addReady = remember(call.id) { mutableStateOf(false) }
            val addMode = remember(call.id) { mutableStateOf(false) }
            // Runs again only when the failure text changes; showFailure ignores blank text, so
            // clearing the failure never erases a message already shown.
            LaunchedEffect(failure) {
                showFailure(failure, error)
            }
            // Restarts on every phase change of the same call and on each new call, so
            // capabilities are fetched again each time the call becomes active.
            LaunchedEffect(call.id, call.phase) {
                watchCall(call, this@NativeCallActivity, recordReady, transferReady, addReady)
            }
            val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                // Compares against the live NativeCalls.state value, not the captured call. If the
                // ringing call changed while the permission prompt was open, a grant answers
                // nothing and leaves the error untouched.
                if (it && requestedCall.value == NativeCalls.state.value.id) {
                    NativeCalls.answer(this@NativeCallActivity)
                    error.value = ""
                } else if (!it) {
                    error.value = "Allow microphone access to answer this call."
                }
            }
            // Keyed on phase only, so the keyguard is asked to dismiss each time the phase becomes
            // active.
            LaunchedEffect(call.phase) { dismissKeyguardWhenActive(this@NativeCallActivity, call) }
            // Runs on the first composition (revision 0) and after each onNewIntent, using the
            // call as it was at that composition.
            LaunchedEffect(answerRevision) {
                answerPending(this@NativeCallActivity, call, permission, requestedCall)
            }
            // The elapsed-seconds counter resets only when the call id changes, not when the phase
            // changes.
            val seconds = remember(call.id) { mutableLongStateOf(0L) }
            LaunchedEffect(call.id, call.phase) { tickSeconds(call, seconds) }
            val ringing = call.phase == "ringing"
            val blue = Color(0xFF76B7FF)
            val scheme = darkColorScheme(primary = blue, background = Color(0xFF080F1C))
            MaterialTheme(colorScheme = scheme) {
                NativeCallContent(
                    keypad,
                    actionBusy,
                    transfer,
                    ringing,
                    blue,
                    this,
                    call,
                    seconds,
                    error,
                    permission,
                    requestedCall,
                    scope,
                    recordReady,
                    transferReady,
                    addMode,
                    addReady,
                    destination,
                )
            }
        }
    }

    /**
     * Stores the call id before launching, so the permission callback can check that the same call
     * is still current. When RECORD_AUDIO is already granted, RequestPermission returns true
     * without a dialog, so the callback still runs and answers.
     */
    internal fun answer(permission: ManagedActivityResultLauncher<String, Boolean>, call: NativeCallView, requestedCall: MutableState<String>) {
        requestedCall.value = call.id
        permission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

@Composable
private fun CallControl(
    label: String,
    icon: ImageVector,
    background: Color,
    selected: Boolean = false,
    enabled: Boolean = true,
    clicked: () -> Unit
) {
    // One round control: a 64dp circular button above its label.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(
            onClick = clicked,
            enabled = enabled,
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = background,
                contentColor = if (selected) Color(0xFF081525) else Color.White
            )
        ) {
            Icon(icon, label, Modifier.size(30.dp))
        }
        Text(label, color = Color.White.copy(alpha = .85f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

private fun showFailure(failure: String, error: MutableState<String>) {
    // A blank failure is treated as "no failure" and leaves the current message in place.
    if (failure.isNotBlank()) error.value = failure
}

// Once the call is active the server resolves it (its recording state) and says which of the controls
// that act through the server are ready. An idle call closes the screen.
private suspend fun watchCall(
    call: NativeCallView,
    activity: NativeCallActivity,
    recordReady: MutableState<Boolean>,
    transferReady: MutableState<Boolean>,
    addReady: MutableState<Boolean>,
) {
    // No return here: the next check also exits, because an idle call is not active.
    if (call.phase == "idle") activity.finish()
    if (call.phase != "active") return
    // Any exception or empty result returns early and leaves the readiness flags as they were. For
    // a new call they are still false, so Record, Transfer and Add call stay disabled.
    val resolved = runCatching { NativeCalls.action(activity, "resolve") }.getOrNull() ?: return
    recordReady.value = resolved.optBoolean("canRecord")
    transferReady.value = resolved.optBoolean("canTransfer")
    addReady.value = resolved.optBoolean("canAdd")
}

// An answered call no longer needs the lock screen over it.
private fun dismissKeyguardWhenActive(activity: NativeCallActivity, call: NativeCallView) {
    if (call.phase == "active") {
        // The empty callback means the result of the dismiss request is not used.
        activity.getSystemService(KeyguardManager::class.java)
            .requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {})
    }
}

// The notification's Answer opens this screen with the "answer" extra, which answers the ringing call
// once, asking for the microphone when needed.
private fun answerPending(
    activity: NativeCallActivity,
    call: NativeCallView,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    requestedCall: MutableState<String>,
) {
    // Both conditions are needed: the extra alone does nothing unless the current call is still
    // ringing.
    if (call.phase != "ringing" || !activity.intent.getBooleanExtra("answer", false)) return
    // The extra is removed before answering, so a later revision or recomposition with the same
    // intent cannot answer a second time.
    activity.intent.removeExtra("answer")
    activity.answer(permission, call, requestedCall)
}

private suspend fun tickSeconds(call: NativeCallView, seconds: MutableLongState) {
    // The call parameter is a snapshot, so this loop never exits by itself. It stops when the
    // effect is cancelled on an id or phase change, and the delay is where that cancellation takes
    // effect.
    while (call.phase == "active") {
        delay(1_000)
        seconds.longValue++
    }
}

@Composable
private fun NativeCallContent(
    keypad: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    transfer: MutableState<Boolean>,
    ringing: Boolean,
    blue: Color,
    activity: NativeCallActivity,
    call: NativeCallView,
    seconds: MutableLongState,
    error: MutableState<String>,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    requestedCall: MutableState<String>,
    scope: CoroutineScope,
    recordReady: MutableState<Boolean>,
    transferReady: MutableState<Boolean>,
    addMode: MutableState<Boolean>,
    addReady: MutableState<Boolean>,
    destination: MutableState<String>,
) {
    // Background colours for idle controls and for the Decline and End buttons.
    val grey = Color(0xFF1C2636)
    val red = Color(0xFFE5484D)
    // Record, transfer and add call go through the server, one at a time. A number given is sent
    // from the number field, which closes once the server has taken it.
    val act = { path: String, number: String? ->
        scope.launch {
            // While this is true, Record and the number button are disabled; the Transfer and Add
            // call toggles do not check it.
            actionBusy.value = true
            try {
                NativeCalls.action(activity, path, number)
                // Only transfer and add pass a number; record passes null, so an open number field
                // stays as it is.
                if (number != null) {
                    transfer.value = false
                    addMode.value = false
                    destination.value = ""
                }
            } catch (e: Exception) {
                // The error text stays on screen until another failure replaces it or permission
                // is granted for the answered call.
                error.value = e.message ?: "This call control is unavailable."
            } finally {
                actionBusy.value = false
            }
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(call.caller.ifBlank { "Unknown caller" }, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            // Order matters: ringing wins over everything, and held is checked before active, so a
            // held call shows "On hold" instead of the timer. At 125 seconds the timer reads
            // 125/60 = 2 and 125%60 = 5, giving "2:05".
            Text(
                when {
                    ringing -> "Incoming call"
                    call.phase == "connecting" -> "Connecting…"
                    call.held -> "On hold"
                    call.phase == "active" -> "%d:%02d".format(seconds.longValue / 60, seconds.longValue % 60)
                    else -> "Call ended"
                },
                color = blue,
            )
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            if (ringing) {
                Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                    // Declining uses the same hangup call as End.
                    CallControl("Decline", Icons.Filled.CallEnd, red) { NativeCalls.hangup(activity) }
                    CallControl("Answer", Icons.Filled.Call, callGreen) { activity.answer(permission, call, requestedCall) }
                }
            } else {
                if (keypad.value) {
                    // Each string is one keypad row, and each character is sent to
                    // NativeCalls.digit as a one-character string.
                    listOf("123", "456", "789", "*0#").forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            row.forEach { digit ->
                                TextButton({ NativeCalls.digit(digit.toString()) }) { Text(digit.toString(), fontSize = 26.sp) }
                            }
                        }
                    }
                }
                // Transfer and Add call share a single number field; their toggles clear each
                // other, so only one mode is open at a time.
                if (transfer.value || addMode.value) {
                    OutlinedTextField(
                        destination.value,
                        { destination.value = it },
                        label = { Text("Number") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    // The path is chosen from addMode when tapped, and a blank number or a running
                    // action keeps the button disabled.
                    Button(
                        { act(if (addMode.value) "add" else "transfer", destination.value) },
                        enabled = destination.value.isNotBlank() && !actionBusy.value,
                    ) { Text(if (addMode.value) "Add call" else "Transfer") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // Mute, Speaker and Hold take their look from the call state, not a local
                    // flag, so they only change once NativeCalls publishes the new state.
                    CallControl("Mute", Icons.Filled.MicOff, if (call.muted) blue else grey, call.muted) {
                        NativeCalls.mute(!call.muted)
                    }
                    CallControl("Speaker", Icons.AutoMirrored.Filled.VolumeUp, if (call.speaker) blue else grey, call.speaker) {
                        NativeCalls.speaker(!call.speaker)
                    }
                    // Hold is disabled while call.busy is true.
                    CallControl("Hold", Icons.Filled.Pause, if (call.held) blue else grey, call.held, !call.busy) {
                        NativeCalls.hold()
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // The keypad is purely local UI and sends nothing until a digit is pressed.
                    CallControl("Keypad", Icons.Filled.Dialpad, if (keypad.value) blue else grey, keypad.value) {
                        keypad.value = !keypad.value
                    }
                    // Record is enabled only when the server reported canRecord and no other
                    // action is running; the path toggles on the current recording flag.
                    CallControl(
                        "Record",
                        Icons.Filled.FiberManualRecord,
                        if (call.recording) blue else grey,
                        call.recording,
                        recordReady.value && !actionBusy.value,
                    ) { act(if (call.recording) "record/stop" else "record/start", null) }
                    // Opening Transfer closes the add-call field; the control is enabled only by
                    // the server's canTransfer.
                    CallControl("Transfer", Icons.Filled.SwapCalls, if (transfer.value) blue else grey, transfer.value, transferReady.value) {
                        transfer.value = !transfer.value
                        addMode.value = false
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // Mirrors Transfer: opening Add call closes Transfer, and it is enabled only
                    // by the server's canAdd.
                    CallControl("Add call", Icons.Filled.AddIcCall, if (addMode.value) blue else grey, addMode.value, addReady.value) {
                        addMode.value = !addMode.value
                        transfer.value = false
                    }
                    // End is always enabled, whatever the server reported.
                    CallControl("End", Icons.Filled.CallEnd, red) { NativeCalls.hangup(activity) }
                }
            }
        }
    }
}
