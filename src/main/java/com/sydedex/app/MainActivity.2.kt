package com.sydedex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

val Blue = Color(0xFF598BFF)
val Muted = Color(0xFF9AAAC4)
private val Navy = Color(0xFF080F1E)

@Composable
private fun SydedexApp(resumeCount: Int, pushIntent: Intent?) {
    val context = LocalContext.current
    val sessions = remember { SessionStore(context) }
    val api = remember { ServiceApi(sessions) }
    val scope = rememberCoroutineScope()
    val updates = remember { AppUpdates(context) }
    var splash by rememberSaveable { mutableStateOf(true) }
    var entered by rememberSaveable { mutableStateOf(false) }
    var authenticated by rememberSaveable { mutableStateOf(false) }
    var product by rememberSaveable {
        // An unknown or removed product name makes valueOf throw, so the stored choice falls back
        // to Dialer instead of crashing.
        mutableStateOf(runCatching {
            Product.valueOf(
                context.getSharedPreferences("service_sessions", Context.MODE_PRIVATE)
                    .getString("last_product", "Dialer") ?: ""
            )
        }.getOrDefault(Product.Dialer))
    }
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    var destination by rememberSaveable { mutableStateOf(Destination.Calls) }
    // Search text and detail view are reset whenever the destination changes.
    var search by rememberSaveable(destination) { mutableStateOf("") }
    var messageNumber by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the detail view also closes when the activity is recreated, not only on a
    // destination change.
    var detailOpen by remember(destination) { mutableStateOf(false) }
    var dialNumber by rememberSaveable { mutableStateOf("") }
    var showKeypad by rememberSaveable { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var pendingCallNumber by remember { mutableStateOf("") }
    var activeOrderId by remember { mutableStateOf("") }
    LaunchedEffect(product) {
        context.getSharedPreferences("service_sessions", Context.MODE_PRIVATE).edit()
            .putString("last_product", product.name).apply()
    }
    val networkRecovering by NetworkRecovery.reconnecting.collectAsState()
    val nativeFailure by NativeCalls.failure.collectAsState()
    // A native call failure is shown only once the call is idle; clearing the flow makes each
    // failure appear once.
    LaunchedEffect(nativeFailure) {
        if (nativeFailure.isNotBlank() && NativeCalls.state.value.phase == "idle") {
            error = nativeFailure
            NativeCalls.failure.value = ""
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            scope.launch { callPermissionGranted(context, pendingCallNumber, { showKeypad = it }, { error = it }) }
        } else {
            error = "Allow microphone access to place a call."
        }
    }

    // Opens the screen a tapped push notification points to.
    LaunchedEffect(pushIntent) {
        val intent = pushIntent ?: return@LaunchedEffect
        val eventId = intent.getStringExtra("push_event") ?: return@LaunchedEffect
        val selectedProduct = intent.getStringExtra("push_product")?.let {
            runCatching { Product.valueOf(it) }.getOrNull()
        } ?: return@LaunchedEffect
        // No stored session for the pushed product: switch to it so its sign-in shows, and fetch
        // nothing.
        if (sessions.read(selectedProduct) == null) {
            product = selectedProduct
            return@LaunchedEffect
        }
        try {
            val event = api.request(selectedProduct, "/push/events/$eventId")
            // An event belonging to another product is ignored without any error.
            if (event.optString("product") != selectedProduct.name) return@LaunchedEffect
            val openedProfile = api.profile(selectedProduct)
            product = selectedProduct
            profile = openedProfile
            authenticated = true
            entered = true
            // An unknown or missing route falls back to the notification list.
            destination = runCatching { Destination.valueOf(event.optString("route")) }.getOrDefault(Destination.Notifications)
            // entityId holds an order id for Orders and a phone number for Messages.
            if (destination == Destination.Orders) activeOrderId = event.optString("entityId")
            if (destination == Destination.Messages) messageNumber = event.optString("entityId")
            // The code is copied only when the notification asked for it and the event is an Otp
            // code event.
            if (intent.getBooleanExtra("push_copy", false) &&
                selectedProduct == Product.Otp &&
                event.optString("kind") == "otp_code"
            ) {
                val order = api.request(Product.Otp, "/orders/${event.getString("entityId")}")
                // Also rejects the literal text "null", which org.json's optString returns for a
                // JSON null value.
                val code = order.optString("code").takeIf { it.isNotBlank() && it != "null" }
                if (code != null) {
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("OTP code", code))
                    Toast.makeText(context, "Code copied", Toast.LENGTH_SHORT).show()
                    // The order is marked read only after its code was actually copied.
                    api.request(
                        Product.Otp,
                        "/orders/${event.getString("entityId")}/read",
                        body = JSONObject()
                    )
                }
            }
        } catch (exception: Exception) {
            error = exception.message ?: "This notification is no longer available."
        }
    }

    // Must match the light flag in the SideEffect below, or the bar colours and the theme
    // disagree.
    val colors = if (entered && !splash) {
        lightColorScheme(
            primary = callGreen,
            background = Color.White,
            surface = Color.White,
            surfaceVariant = Color(0xFFEEF3F1),
            onSurfaceVariant = Color(0xFF657078)
        )
    } else {
        darkColorScheme(
            primary = Blue,
            onPrimary = Color.White,
            background = Navy,
            surface = Color(0xFF111E32)
        )
    }

    LaunchedEffect(Unit) {
        // Preparation finishes before the delay, so the splash lasts the preparation time plus 1.8
        // s.
        withContext(Dispatchers.IO) { prepareOnIo(context) }
        delay(1_800)
        splash = false
        // The first update prompt waits until the splash is hidden.
        updates.check(prompt = true)
    }
    // Resume checks are skipped while the splash is up, because the startup effect runs its own
    // check.
    LaunchedEffect(resumeCount) { if (!splash) updates.check(prompt = true) }

    // Refreshes the signed-in account periodically; a 401 signs the user out.
    LaunchedEffect(entered, authenticated, product) {
        // The effect restarts on each key change, so switching product restarts polling at once.
        if (!entered || !authenticated) return@LaunchedEffect
        while (true) {
            try {
                profile = api.profile(product)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: ServiceHttpException) {
                error = exception.message ?: "Couldn't refresh account"
                // Only a 401 ends the session and the loop; other errors keep polling.
                if (exception.status == 401) {
                    profile = null; entered = false; authenticated = false
                    return@LaunchedEffect
                }
            } catch (exception: Exception) { error = exception.message ?: "Couldn't refresh account" }
            // 15_000 ms, so the profile refreshes every 15 s.
            delay(15_000)
        }
    }


    // Updates are held while the keypad is open with digits typed, so a half-typed number is not
    // lost.
    HoldUpdateWhile("keypad", showKeypad && dialNumber.isNotBlank())

    // Reports ongoing calls and pending remote work so updates are not applied while busy.
    LaunchedEffect(resumeCount, authenticated, product) {
        while (true) {
            try {
                var remote = false
                // Otp counts as busy for waiting, purchasing or cancel_pending orders, and for
                // completed orders whose sms_delete_at is still ahead; an unparseable time counts
                // as not busy.
                if (sessions.read(Product.Otp) != null) {
                    remote = api.request(Product.Otp, "/updates").optJSONArray("orders")
                        ?.objects()
                        ?.any {
                            val state = it.optString("state")
                            state == "waiting" || state == "purchasing" ||
                                state == "cancel_pending" ||
                                (state == "completed" && runCatching {
                                    Instant.parse(it.optString("sms_delete_at")).isAfter(Instant.now())
                                }.getOrDefault(false))
                        } == true
                }
                // The Dialer queue is polled only for onboarded users or admin roles.
                if (sessions.read(Product.Dialer) != null &&
                    ((profile?.optBoolean("onboardingComplete") == true) ||
                        profile?.optString("role") in listOf("admin", "super_admin"))
                ) {
                    val queued = api.request(Product.Dialer, "/messages/queue")
                        .optJSONArray("items")
                        ?.objects()
                        ?.any { it.optString("queueState") in listOf("queued", "processing", "dispatching") } == true
                    remote = remote || queued
                }
                // Call and communication audio modes mark the device as busy in a call.
                val mode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
                AppWork.setAudioBusy(
                    mode == AudioManager.MODE_IN_COMMUNICATION ||
                        mode == AudioManager.MODE_IN_CALL
                )
                AppWork.setRemoteBusy(remote)
            } catch (exception: Exception) {
                // Any failure reports remote work as busy, so an update is held rather than
                // applied during unknown work.
                AppWork.setRemoteBusy(true)
            }
            // Busy state is re-reported every 5 s.
            delay(5_000)
        }
    }

    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(small = RoundedCornerShape(8.dp), medium = RoundedCornerShape(12.dp), large = RoundedCornerShape(16.dp))
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                if (networkRecovering) {
                    Text(
                        "Reconnecting…",
                        Modifier.fillMaxWidth().background(Color(0xFFFFA000)).padding(8.dp),
                        color = Color.Black,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                Box(Modifier.weight(1f)) {
                    SydedexAppContent(
                        product, api, sessions, authenticated, entered, destination,
                        scope, updates,
                        splash, error, { s -> error = s }, profile, showKeypad, { k -> showKeypad = k },
                        detailOpen, { open -> detailOpen = open }, search, { n -> search = n },
                        messageNumber, { n -> messageNumber = n }, permissionLauncher, resumeCount,
                        pendingCallNumber, { n -> pendingCallNumber = n }, activeOrderId, { id -> activeOrderId = id },
                        dialNumber, { n -> dialNumber = n },
                        { p -> product = p }, { a -> authenticated = a },
                        { d -> destination = d }, { b -> entered = b }, { profile = it }
                    )
                }
            }
        }
    }

    SideEffect {
        // Bar colours are set only when the context is a ComponentActivity.
        val window = (context as? ComponentActivity)?.window ?: return@SideEffect
        val light = entered && !splash
        WindowCompat.getInsetsController(
            window,
            window.decorView
        ).isAppearanceLightStatusBars = light
        // rgb(8, 15, 30) is Navy: 0x08, 0x0F, 0x1E.
        window.statusBarColor =
            if (light) android.graphics.Color.WHITE
            else android.graphics.Color.rgb(8, 15, 30)
        @Suppress("DEPRECATION")
        window.navigationBarColor =
            if (!entered || splash) android.graphics.Color.rgb(8, 15, 30)
            else android.graphics.Color.WHITE
        WindowCompat.getInsetsController(
            window,
            window.decorView
        ).isAppearanceLightNavigationBars = light
    }
}

@Composable fun Brand() = Row(
    Modifier,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Image(
        painterResource(R.drawable.sydedex_logo),
        "Sydedex logo",
        Modifier.size(46.dp)
    )
    Text(
        "SYDEDEX",
        fontSize = 23.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp
    )
}

@Composable fun InfoCard(title: String, body: String) = OutlinedCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold); Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable private fun NotificationInbox(product: Product, api: ServiceApi, connected: Boolean) {
    // null means still loading and shows the spinner.
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(product, connected) {
        // Offline shows an empty list ("No notifications yet") rather than a spinner that never
        // ends.
        if (!connected) { items = emptyList(); return@LaunchedEffect }
        try {
            // Dialer uses its own notification list; the other products use push events.
            val path = if (product == Product.Dialer) "/notifications" else "/push/events"
            val response = api.request(product, path)
            // Accepts either response shape; if neither key is present, the list is shown as
            // empty.
            val values = response.optJSONArray("items") ?: response.optJSONArray("notifications")
            items = values?.objects() ?: emptyList()
        } catch (exception: Exception) { error = exception.message ?: "Couldn't load notifications" }
    }
    Text("Notifications", style = MaterialTheme.typography.headlineSmall)
    // An error takes precedence over any loaded items.
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    else if (items == null) CircularProgressIndicator()
    else if (items!!.isEmpty()) {
        Text("No notifications yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else items!!.forEach { item ->
        ListItem(
            headlineContent = { Text(item.optString("title")) },
            supportingContent = { Text(item.optString("message")) }
        )
        HorizontalDivider()
    }
}
