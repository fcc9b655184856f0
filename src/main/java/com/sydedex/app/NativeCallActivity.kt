package com.sydedex.app

import android.Manifest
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
import androidx.compose.runtime.State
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

class NativeCallActivity : ComponentActivity() {
    private var answerRevision by mutableIntStateOf(0)

    override fun onResume() {
        super.onResume()
        NativeCalls.setCallUiVisible(true)
    }

    override fun onPause() {
        // The call UI is marked hidden before the activity pauses, and visible only after it has
        // resumed.
        NativeCalls.setCallUiVisible(false)
        super.onPause()
    }

    override fun onNewIntent(next: Intent) {
        super.onNewIntent(next)
        // Replace the stored intent so later reads of the intent see this delivery, not the one
        // that started the activity.
        intent = next
        // Bumping this restarts the answerRevision effect below, so answerPending runs again for
        // every new intent.
        answerRevision += 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases use the window
        // flags instead.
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
            val call by NativeCalls.state.collectAsState()
            val error = remember { mutableStateOf("") }
            val requestedCall = remember { mutableStateOf("") }
            val scope = rememberCoroutineScope()
            val failure by NativeCalls.failure.collectAsState()
            // Keyed on call.id, so this per-call UI state resets to its default whenever a
            // different call arrives.
            val keypad = remember(call.id) { mutableStateOf(false) }
            val transfer = remember(call.id) { mutableStateOf(false) }
            val destination = remember(call.id) { mutableStateOf("") }
            val actionBusy = remember(call.id) { mutableStateOf(false) }
            val recordReady = remember(call.id) { mutableStateOf(false) }
            val transferReady = remember(call.id) { mutableStateOf(false) }
            val addReady = remember(call.id) { mutableStateOf(false) }
            val addMode = remember(call.id) { mutableStateOf(false) }
            LaunchedEffect(failure) {
                showFailure(failure, error)
            }
            LaunchedEffect(call.id, call.phase) {
                watchCall(call, this@NativeCallActivity, recordReady, transferReady, addReady)
            }
            val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                // Answer only if the grant belongs to the call that is still current; a late grant
                // for an earlier call does nothing. A denial shows the message whatever call it
                // was for.
                if (it && requestedCall.value == NativeCalls.state.value.id) {
                    NativeCalls.answer(this@NativeCallActivity)
                    error.value = ""
                } else if (!it) {
                    error.value = "Allow microphone access to answer this call."
                }
            }
            LaunchedEffect(call.phase) { autoRequest(this@NativeCallActivity, call) }
            LaunchedEffect(answerRevision) {
                answerPending(this@NativeCallActivity, call, permission, requestedCall)
            }
            // Elapsed seconds start again at zero for each new call.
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

    private fun answer(permission: ManagedActivityResultLauncher<String, Boolean>, call: State<NativeCallView>, requestedCall: MutableState<String>) {
        // The call id is stored before the request so the permission result can be matched to this
        // call.
        requestedCall.value = call.value.id
        permission.launch(Manifest.permission.RECORD_AUDIO)
    }
}
