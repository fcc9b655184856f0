/*
 * Runs the app's Compose UI: a splash, then a sign-in screen for the chosen product, then a
 * signed-in shell with a drawer, bottom navigation and a keypad sheet. MainActivity passes a
 * resume counter and the latest push intent into SydedexApp. SydedexApp owns the screen state,
 * runs the background loops and push handling, and hands its state holders to SydedexContent,
 * which draws the current stage. A call goes from the keypad into the pending number, then through
 * the microphone permission launcher, then to callPermissionGranted and NativeCalls.place. The
 * last product is kept in the "service_sessions" preferences, and busy flags are written to
 * AppWork.
 */
package com.sydedex.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Picks one of three stages in order: splash while splash is true, the sign-in screen until
 * entered is true, otherwise the shell. Every parameter is a holder owned by SydedexApp, so writes
 * here change that caller's state and recompose it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SydedexContent(
    product: MutableState<Product>,
    api: ServiceApi,
    sessions: SessionStore,
    authenticated: MutableState<Boolean>,
    entered: MutableState<Boolean>,
    current: MutableState<Destination>,
    scope: CoroutineScope,
    updates: AppUpdates,
    splash: MutableState<Boolean>,
    error: MutableState<String>,
    profile: MutableState<JSONObject?>,
    keypad: MutableState<Boolean>,
    detailOpen: MutableState<Boolean>,
    query: MutableState<String>,
    messageNumber: MutableState<String>,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    resumeCount: Int,
    reconnecting: State<Boolean>,
    pendingDial: MutableState<String?>,
    pushOrder: MutableState<String?>,
    dialNumber: MutableState<String>,
) {
    if (splash.value) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Brand()
            Spacer(Modifier.height(18.dp))
            Text("Every conversation. Within reach.", color = Muted)
        }
    } else if (!entered.value) {
        // A successful entry sets profile, authenticated and entered together, then lands on Calls
        // for Dialer or Home for any other product. Switching product also clears the shared
        // error.
        ServiceEntry(product.value, { product.value = it; error.value = "" }, api, sessions) { account ->
            profile.value = account
            authenticated.value = true
            entered.value = true
            current.value = if (product.value == Product.Dialer) Destination.Calls else Destination.Home
        }
    } else {
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        // The two back handlers depend on opposite drawer states, so at most one is enabled: the
        // first closes an open drawer, the second returns from any non-home tab to Calls or Home.
        BackHandler(drawerState.isOpen) { scope.launch { drawerState.close() } }
        BackHandler(!drawerState.isOpen && current.value != Destination.Calls && current.value != Destination.Home) {
            current.value = if (product.value == Product.Dialer) Destination.Calls else Destination.Home
        }
        ModalNavigationDrawer(drawerContent = {
            DrawerContainer(entered, authenticated, product, scope, api, profile, current, drawerState, error)
        }, drawerState = drawerState) {
            // True only for the Dialer product on one of these four tabs, which scroll themselves.
            val dialer = product.value == Product.Dialer && current.value in setOf(Destination.Calls, Destination.Messages, Destination.Voicemail, Destination.Contacts)
            // The navigation icon closes an open detail view first, and only otherwise toggles the
            // drawer. The search field shows on the Dialer's Calls, Messages and Contacts tabs but
            // not Voicemail. The Dial button shows for Dialer unless a detail is open, and for any
            // product on Calls; for Dialer it opens the keypad, for others it navigates to Calls.
            Scaffold(
                topBar = {
                    TopAppBar(title = { Text(if (dialer) "Phone" else current.value.name, fontWeight = FontWeight.Bold) }, navigationIcon = {
                        IconButton({ if (detailOpen.value) detailOpen.value = false else scope.launch { if (drawerState.isOpen) closeDrawer(drawerState) else drawerState.open() } }) { Icon(if (detailOpen.value) Icons.Default.Close else Icons.Default.Menu, "Menu") }
                    }, actions = {
                        if (dialer && current.value in setOf(Destination.Calls, Destination.Messages, Destination.Contacts)) OutlinedTextField(query.value, { query.value = it }, placeholder = { Text("Search") }, singleLine = true, modifier = Modifier.width(190.dp))
                        IconButton({ current.value = Destination.Settings }) { Icon(Icons.Default.Person, "Profile") }
                    })
                },
                bottomBar = {
                    if (product.value == Product.Dialer) NavigationBar {
                        NavigationBarItem(current.value == Destination.Calls, { current.value = Destination.Calls }, icon = { Icon(Icons.Default.Call, null) }, label = { Text("Recents") })
                        NavigationBarItem(current.value == Destination.Contacts, { current.value = Destination.Contacts }, icon = { Icon(Icons.Default.Person, null) }, label = { Text("Contacts") })
                        NavigationBarItem(current.value == Destination.Messages, { current.value = Destination.Messages }, icon = { Icon(Icons.Default.Chat, null) }, label = { Text("Messages") })
                    } else NavigationBar {
                        NavigationBarItem(current.value == Destination.Home, { current.value = Destination.Home }, icon = { Icon(Icons.Default.Home, null) }, label = { Text("Home") })
                        NavigationBarItem(current.value == Destination.Settings, { current.value = Destination.Settings }, icon = { Icon(Icons.Default.Person, null) }, label = { Text("Profile") })
                    }
                },
                floatingActionButton = {
                    if ((product.value == Product.Dialer && !detailOpen.value) || current.value == Destination.Calls) ExtendedFloatingActionButton(onClick = { if (product.value == Product.Dialer) keypad.value = true else current.value = Destination.Calls }, icon = { Icon(Icons.Default.Dialpad, null) }, text = { Text("Dial", fontWeight = FontWeight.Bold) })
                },
                containerColor = MaterialTheme.colorScheme.background,
            ) { pad ->
                MainContentLambda(dialer, current, api, updates, callPermission, messageNumber, detailOpen, resumeCount, reconnecting, error, product, profile, authenticated, query, pendingDial, pushOrder)(pad)
            }
            // dialNumber is saved state outside the sheet, so a dismissed sheet keeps the typed
            // number when reopened; skipPartiallyExpanded opens the sheet at full height.
            if (keypad.value) {
                val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                ModalBottomSheet({ keypad.value = false }, sheetState = sheet) {
                    Column(Modifier.fillMaxSize().padding(horizontal = 34.dp, vertical = 18.dp)) {
                        OutlinedTextField(dialNumber.value, { dialNumber.value = it }, modifier = Modifier.fillMaxWidth(), textStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold), trailingIcon = { Icon(Icons.Default.Person, null) }, placeholder = { Text("Enter number") }, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = expressive, unfocusedBorderColor = outline))
                        // Message copies the typed number into messageNumber, switches to Messages
                        // and closes the sheet. Clear empties the field. Call does nothing for a
                        // blank number.
                        Dialpad(true, { messageNumber.value = dialNumber.value; current.value = Destination.Messages; keypad.value = false }, { dialNumber.value = "" }) {
                            if (dialNumber.value.isNotBlank()) {
                                pendingDial.value = dialNumber.value
                                // The call is placed once the microphone permission is granted. The
                                // number is already stored in pendingDial, so it is still held when
                                // the result arrives.
                                callPermission.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    }
                }
            }
        }
    }
    // Sits outside the stage choice, so the update controls are drawn over the splash, sign-in and
    // shell alike.
    UpdateControls(updates)
}

/**
 * Navy is 0x08, 0x0F, 0x1E, the same colour as rgb(8, 15, 30) used for the system bars below;
 * expressive has the same value as callGreen.
 */
val Blue = Color(0xFF598BFF)
val Muted = Color(0xFF9AAAC4)
val callGreen = Color(0xFF1F9D55)
private val Navy = Color(0xFF080F1E)
private val expressive = Color(0xFF1F9D55)
private val outline = Color(0xFFC9D2D8)

/**
 * Owns all app state and background work for the activity's lifetime, keyed to the resume counter
 * and the push intent it is given.
 */
@Composable
private fun SydedexApp(resumeCount: Int, pushIntent: Intent?) {
    val context = LocalContext.current
    val sessions = remember { SessionStore(context) }
    val api = remember { ServiceApi(sessions) }
    val scope = rememberCoroutineScope()
    val updates = remember { AppUpdates(context) }
    // Holders made with rememberSaveable survive configuration changes. Plain remember holders
    // such as profile, error, the pending call and the active order start over. Each "var x by
    // xState" pair lets this function use the value directly while passing the holder down.
    val splashState = rememberSaveable { mutableStateOf(true) }; var splash by splashState
    val enteredState = rememberSaveable { mutableStateOf(false) }; var entered by enteredState
    val authenticatedState = rememberSaveable { mutableStateOf(false) }; var authenticated by authenticatedState
    // A missing preference yields "Dialer". A null becomes "", which makes valueOf throw, as does
    // an unknown name; both fall back to Dialer.
    val productState = rememberSaveable {
        mutableStateOf(runCatching {
            Product.valueOf(
                context.getSharedPreferences("service_sessions", Context.MODE_PRIVATE)
                    .getString("last_product", "Dialer") ?: ""
            )
        }.getOrDefault(Product.Dialer))
    }; var product by productState
    val profileState = remember { mutableStateOf<JSONObject?>(null) }; var profile by profileState
    val destinationState = rememberSaveable { mutableStateOf(Destination.Calls) }; var destination by destinationState
    // Search text and detail view are reset whenever the destination changes.
    val searchState = rememberSaveable(destination) { mutableStateOf("") }
    val messageNumberState = rememberSaveable { mutableStateOf("") }; var messageNumber by messageNumberState
    // Also keyed on destination, so moving to another tab closes any open detail view; unlike
    // search, it is not saved.
    val detailOpenState = remember(destination) { mutableStateOf(false) }
    val dialNumberState = rememberSaveable { mutableStateOf("") }; var dialNumber by dialNumberState
    val showKeypadState = rememberSaveable { mutableStateOf(false) }; var showKeypad by showKeypadState
    val errorState = remember { mutableStateOf("") }; var error by errorState
    val pendingCallNumberState = remember { mutableStateOf<String?>(null) }; var pendingCallNumber by pendingCallNumberState
    val activeOrderIdState = remember { mutableStateOf<String?>(null) }; var activeOrderId by activeOrderIdState
    // Rewrites the stored name whenever product changes; the restore step above reads it on the
    // next start.
    LaunchedEffect(product) {
        context.getSharedPreferences("service_sessions", Context.MODE_PRIVATE).edit()
            .putString("last_product", product.name).apply()
    }
    val networkRecoveringState = NetworkRecovery.reconnecting.collectAsState(); val networkRecovering by networkRecoveringState
    val nativeFailure by NativeCalls.failure.collectAsState()
    // A failure is shown only when the call phase is "idle"; clearing it re-runs this effect with
    // a blank value, which does nothing. A failure that arrives while a call is not idle stays in
    // NativeCalls.failure, and this effect runs again only when that value changes.
    LaunchedEffect(nativeFailure) {
        if (nativeFailure.isNotBlank() && NativeCalls.state.value.phase == "idle") {
            error = nativeFailure
            NativeCalls.failure.value = ""
        }
    }
    // The callback reads pendingCallNumber when the result arrives, not when the launcher was
    // made. On denial the keypad stays open and only the error is set.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            scope.launch { callPermissionGranted(context, pendingCallNumber, { showKeypad = it }, { error = it }) }
        } else {
            error = "Allow microphone access to place a call."
        }
    }

    // Opens the screen a tapped push notification points to.
    LaunchedEffect(pushIntent) {
        // Keyed on pushIntent, so each new intent from onNewIntent runs this again. It returns
        // with no change if the event id or a valid product name is missing.
        val intent = pushIntent ?: return@LaunchedEffect
        val eventId = intent.getStringExtra("push_event") ?: return@LaunchedEffect
        val selectedProduct = intent.getStringExtra("push_product")?.let {
            runCatching { Product.valueOf(it) }.getOrNull()
        } ?: return@LaunchedEffect
        // Without a stored session for that product, it only switches product, so the sign-in
        // screen opens on it.
        if (sessions.read(selectedProduct) == null) {
            product = selectedProduct
            return@LaunchedEffect
        }
        try {
            val event = api.request(selectedProduct, "/push/events/$eventId")
            // An event whose product field differs from the intent's product is ignored, with no
            // error shown.
            if (event.optString("product") != selectedProduct.name) return@LaunchedEffect
            val openedProfile = api.profile(selectedProduct)
            product = selectedProduct
            profile = openedProfile
            authenticated = true
            entered = true
            // An unknown or missing route opens Notifications. Orders stores the entity id as the
            // active order, and Messages uses it as the message number.
            destination = runCatching { Destination.valueOf(event.optString("route")) }.getOrDefault(Destination.Notifications)
            if (destination == Destination.Orders) activeOrderId = event.optString("entityId")
            if (destination == Destination.Messages) messageNumber = event.optString("entityId")
            // Copying happens only when the intent asks for it, the product is Otp and the event
            // kind is "otp_code".
            if (intent.getBooleanExtra("push_copy", false) &&
                selectedProduct == Product.Otp &&
                event.optString("kind") == "otp_code"
            ) {
                val order = api.request(Product.Otp, "/orders/${event.getString("entityId")}")
                // A blank code or the literal text "null" counts as no code, so nothing is copied
                // and the order is not marked read.
                val code = order.optString("code").takeIf { it.isNotBlank() && it != "null" }
                if (code != null) {
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("OTP code", code))
                    Toast.makeText(context, "Code copied", Toast.LENGTH_SHORT).show()
                    api.request(
                        Product.Otp,
                        "/orders/${event.getString("entityId")}/read",
                        body = JSONObject()
                    )
                }
            }
        } catch (exception: Exception) {
            // Any failure lands here, including getString throwing when entityId is absent.
            error = exception.message ?: "This notification is no longer available."
        }
    }

    // The light scheme applies only after the splash and once entered; the splash and sign-in
    // screens use the dark scheme.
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

    // Runs once. The splash lasts the time prepareOnIo takes plus 1800 ms, and the first automatic
    // update check follows it.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { prepareOnIo(context) }
        delay(1_800)
        splash = false
        updates.check(automatic = true)
    }
    // Every resume triggers an automatic check, except while the splash is still up, since the
    // effect above makes the first check.
    LaunchedEffect(resumeCount) { if (!splash) updates.check(automatic = true) }

    // Refreshes the signed-in account periodically; a 401 signs the user out.
    LaunchedEffect(entered, authenticated, product) {
        if (!entered || !authenticated) return@LaunchedEffect
        while (true) {
            try {
                profile = api.profile(product)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: ServiceHttpException) {
                error = exception.message ?: "Couldn't refresh account"
                // Only a 401 signs out and ends the loop; other errors are shown and retried after
                // the delay.
                if (exception.status == 401) {
                    profile = null; entered = false; authenticated = false
                    return@LaunchedEffect
                }
            } catch (exception: Exception) { error = exception.message ?: "Couldn't refresh account" }
            delay(15_000)
        }
    }


    // The hold is requested only while the keypad sheet is open with a non-blank number in it.
    HoldUpdateWhile("keypad", showKeypad && dialNumber.isNotBlank())

    // Reports ongoing calls and pending remote work so updates are not applied while busy.
    LaunchedEffect(resumeCount, authenticated, product) {
        while (true) {
            try {
                var remote = false
                if (sessions.read(Product.Otp) != null) {
                    remote = api.request(Product.Otp, "/updates").optJSONArray("orders")
                        ?.objects()
                        ?.any {
                            // An Otp order counts as pending in the waiting, purchasing or
                            // cancel_pending states. A completed order also counts while its
                            // sms_delete_at lies ahead: one due a minute from now stays pending
                            // for that minute. An unparsable date counts as not pending.
                            val state = it.optString("state")
                            state == "waiting" || state == "purchasing" ||
                                state == "cancel_pending" ||
                                (state == "completed" && runCatching {
                                    Instant.parse(it.optString("sms_delete_at")).isAfter(Instant.now())
                                }.getOrDefault(false))
                        } == true
                }
                // The Dialer queue is checked only when the profile shows onboarding complete or
                // an admin or super_admin role.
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
                // In-communication and in-call audio modes both count as an ongoing call.
                val mode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
                AppWork.audioBusy =
                    mode == AudioManager.MODE_IN_COMMUNICATION ||
                        mode == AudioManager.MODE_IN_CALL
                AppWork.remoteBusy = remote
            } catch (exception: Exception) {
                // Any failure reports remote work as busy; audioBusy keeps its previous value,
                // because its assignment comes after the requests.
                AppWork.remoteBusy = true
            }
            delay(5_000)
        }
    }

    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(small = RoundedCornerShape(8.dp), medium = RoundedCornerShape(12.dp), large = RoundedCornerShape(16.dp))
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                // The banner takes its own height, and the weighted box gives the rest of the
                // column to the content.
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
                    SydedexContent(productState, api, sessions, authenticatedState, enteredState, destinationState, scope, updates, splashState, errorState, profileState, showKeypadState, detailOpenState, searchState, messageNumberState, permissionLauncher, resumeCount, networkRecoveringState, pendingCallNumberState, activeOrderIdState, dialNumberState)
                }
            }
        }
    }

    // Runs after every successful recomposition, so the system bars follow the same light or dark
    // choice as the colour scheme. It does nothing when the context is not a ComponentActivity.
    SideEffect {
        val window = (context as? ComponentActivity)?.window ?: return@SideEffect
        val light = entered && !splash
        WindowCompat.getInsetsController(
            window,
            window.decorView
        ).isAppearanceLightStatusBars = light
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

/**
 * items is null while loading, and a shown error takes precedence over the list. When not
 * connected, it shows an empty list without any request.
 */
@Composable internal fun NotificationInbox(product: Product, api: ServiceApi, connected: Boolean) {
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(product, connected) {
        if (!connected) { items = emptyList(); return@LaunchedEffect }
        try {
            // Dialer reads /notifications and the other products read /push/events. The list is
            // taken from "items", or else from "notifications", and a missing array means no
            // notifications.
            val path = if (product == Product.Dialer) "/notifications" else "/push/events"
            val response = api.request(product, path)
            val values = response.optJSONArray("items") ?: response.optJSONArray("notifications")
            items = values?.objects() ?: emptyList()
        } catch (exception: Exception) { error = exception.message ?: "Couldn't load notifications" }
    }
    Text("Notifications", style = MaterialTheme.typography.headlineSmall)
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

class MainActivity : ComponentActivity() {
    /**
     * Both are Compose state, so changing them recomposes SydedexApp and restarts the effects
     * keyed on them.
     */
    private var resumeCount by mutableIntStateOf(0)
    private var pushIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pushIntent = intent
        setContent { SydedexApp(resumeCount, pushIntent) }
    }

    // A tapped push notification reaches the running activity here (single top).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this intent; assigning pushIntent re-runs the push
        // handling effect.
        setIntent(intent)
        pushIntent = intent
    }

    override fun onResume() {
        super.onResume()
        // Each resume changes the key that the update check and the busy-reporting loop depend on.
        resumeCount++
        NativeCalls.mainVisible = true
    }

    override fun onPause() {
        super.onPause()
        NativeCalls.mainVisible = false
    }
}

/**
 * Product choice and sign-in. A stored session resumes without the form; otherwise the email and
 * password go to the product's sign-in path and the returned session is accepted.
 */
@Composable
fun ServiceEntry(product: Product, choose: (Product) -> Unit, api: ServiceApi, sessions: SessionStore, entered: (JSONObject) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every field is keyed on product, so choosing another product resets email, password, error,
    // busy and the resume attempt. Only email survives recreation.
    var email by rememberSaveable(product) { mutableStateOf("") }
    var password by remember(product) { mutableStateOf("") }
    var error by remember(product) { mutableStateOf("") }
    var busy by remember(product) { mutableStateOf(false) }
    // Starts in resume mode when a stored session exists for the product; this hides the form
    // behind a spinner.
    var resuming by remember(product) { mutableStateOf(sessions.read(product) != null) }
    LaunchedEffect(product) {
        // A failed resume shows the form with the error, and this effect does not run again for
        // the same product.
        if (!resuming) return@LaunchedEffect
        try {
            entered(api.profile(product))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = exception.message ?: "Couldn't open your account"
            resuming = false
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Brand()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Product.entries.forEach { FilterChip(it == product, { choose(it) }, label = { Text(it.label) }) }
        }
        if (resuming) CircularProgressIndicator()
        else {
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // busy disables the button until the request ends, which prevents a double submission.
            // The path depends on the product, and only the email is trimmed. entered runs before
            // push registration, so a failure in PushWork.register is shown as a sign-in error
            // even though sign-in has already been handed to entered.
            Button({
                busy = true
                error = ""
                scope.launch {
                    try {
                        val path = if (product == Product.Dialer) "/users/login" else "/auth/login"
                        val result = api.request(product, path, JSONObject().put("email", email.trim()).put("password", password))
                        entered(api.accept(product, result))
                        PushWork.register(context)
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        error = exception.message ?: "Couldn't sign in. Please try again."
                    } finally {
                        busy = false
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !busy && email.isNotBlank() && password.isNotEmpty()) { Text("Sign in") }
        }
    }
}

/** The keypad sheet's actions; digits are typed into the number field above it. */
@Composable
fun Dialpad(messageEnabled: Boolean, message: () -> Unit, clear: () -> Unit, call: () -> Unit) = Row(
    Modifier.fillMaxWidth().padding(top = 18.dp),
    horizontalArrangement = Arrangement.SpaceEvenly,
    verticalAlignment = Alignment.CenterVertically
) {
    // Message is greyed out when messageEnabled is false.
    TextButton(message, enabled = messageEnabled) { Text("Message") }
    TextButton(clear) { Text("Clear") }
    Button(call, colors = ButtonDefaults.buttonColors(containerColor = callGreen)) {
        Icon(Icons.Default.Call, null)
        Spacer(Modifier.width(8.dp))
        Text("Call")
    }
}

/** Startup work off the main thread, before the splash ends. */
fun prepareOnIo(context: Context) {
    // Push registration runs again after each sign-in in ServiceEntry.
    PushWork.register(context)
}

/** Runs once the microphone is granted; NativeCalls' failures are user-facing messages. */
suspend fun callPermissionGranted(context: Context, number: String?, showKeypad: (Boolean) -> Unit, error: (String) -> Unit) {
    // A null or blank number returns without any message. The keypad closes only after
    // NativeCalls.place returns without throwing.
    if (number.isNullOrBlank()) return
    try {
        NativeCalls.place(context, number)
        showKeypad(false)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error(exception.message ?: "Couldn't place the call")
    }
}

/**
 * Label and value split the width in equal halves, with the value right-aligned.
 */
@Composable fun DataRow(label: String, value: String) = Row(
    Modifier.fillMaxWidth().padding(vertical = 4.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(value, Modifier.weight(1f), fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
}

@Composable fun EmptyState(title: String, body: String, icon: ImageVector) = Column(
    Modifier.fillMaxWidth().padding(vertical = 48.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) {
    Icon(icon, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(title, fontWeight = FontWeight.SemiBold)
    Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
}

/** A circle with the initials of the name's words; a name without letters shows a person icon. */
@Composable fun PersonAvatar(name: String, modifier: Modifier = Modifier) = Box(
    modifier.size(40.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
    contentAlignment = Alignment.Center
) {
    // Splits on single spaces and keeps words that start with a letter. "ana maria lópez" gives
    // "AM", "123 Bob" gives "B", and an all-space name gives an empty string and so the icon.
    val initials = name.split(" ").filter { it.firstOrNull()?.isLetter() == true }.take(2).joinToString("") { it.take(1).uppercase() }
    if (initials.isEmpty()) Icon(Icons.Default.Person, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    else Text(initials, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
}
