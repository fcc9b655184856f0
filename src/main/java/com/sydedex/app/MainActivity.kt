package com.sydedex.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
    // The splash screen takes priority over every other state, so nothing else is composed while
    // splash is true.
    if (splash.value) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Brand()
            Spacer(Modifier.height(18.dp))
            Text("Every conversation. Within reach.", color = muted)
        }
    } else if (!entered.value) {
        // Picking another product clears any shown error. A successful entry stores the account
        // and sets both flags before choosing the root destination.
        ServiceEntry(product.value, { product.value = it; error.value = "" }, api, sessions) { account ->
            profile.value = account
            authenticated.value = true
            entered.value = true
            // Dialer's root destination is Calls and every other product's root is Home. Back
            // navigation applies the same rule.
            current.value = if (product.value == Product.Dialer) Destination.Calls else Destination.Home
        }
    } else {
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        BackHandler(drawerState.isOpen) { scope.launch { drawerState.close() } }
        // Only active when the drawer is closed and the screen is not a root destination. Back
        // then returns to the product's root instead of leaving the activity. Its condition never
        // overlaps the drawer handler's, so the order in which they are registered does not
        // matter.
        BackHandler(!drawerState.isOpen && current.value != Destination.Calls && current.value != Destination.Home) {
            current.value = if (product.value == Product.Dialer) Destination.Calls else Destination.Home
        }
        ModalNavigationDrawer(drawerContent = {
            val context = LocalContext.current
            ModalDrawerSheet {
                Column(Modifier.fillMaxHeight().padding(16.dp)) {
                    // Resetting entered, authenticated and profile sends the next composition back
                    // to ServiceEntry.
                    TextButton(onClick = {
                        entered.value = false
                        authenticated.value = false
                        profile.value = null
                        scope.launch {
                            drawerState.close()
                        }
                    }) { Text("Switch Service", fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.weight(1f))
                    Option("New Chat", "Godrive", icon = Icons.Default.Groups)
                    Option("Releases", "Get UIcloud", icon = Icons.Default.Download) {
                        scope.launch { closeDrawer(drawerState) }
                        error.value = "Divisi can remove UIcloud via device policy."
                        // Opens the install-permission screen on API 28 and up, and the security
                        // settings below that. runCatching swallows any failure to open either
                        // screen.
                        runCatching { if (Build.VERSION.SDK_INT >= 28) context.startInstallPermissionSettingsActivity() else context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
                    }
                    Option("New File", "Cloud", icon = Icons.Default.Cloud) { current.value = Destination.Cloud; scope.launch { drawerState.close() } }
                    if (product.value == Product.Dialer) Option("Call Recording", if (current.value == Destination.CallRecorder) "Recorder" else "Off", icon = Icons.Default.RadioButtonChecked) { current.value = Destination.CallRecorder; scope.launch { drawerState.close() } }
                    Option("Settings", profile.value?.str("email") ?: "Account", icon = Icons.Default.Settings) { current.value = Destination.Settings; scope.launch { drawerState.close() } }
                    Option("Help", "FAQ and hotline", icon = Icons.Default.Help) { current.value = Destination.Hotline; scope.launch { drawerState.close() } }
                }
            }
        }, drawerState = drawerState) {
            // True only for the Dialer product on one of these four tabs. On any other
            // destination, such as Settings or Cloud, the Dialer body below still renders the
            // Calls content.
            val dialer = product.value == Product.Dialer && current.value in setOf(Destination.Calls, Destination.Messages, Destination.Voicemail, Destination.Contacts)
            Scaffold(
                topBar = {
                    TopAppBar(title = { Text(if (dialer) "Phone" else if (current.value == Destination.CallRecorder) "Call Recorder" else current.value.name, fontWeight = FontWeight.Bold) }, navigationIcon = {
                        IconButton({ if (detailOpen.value) detailOpen.value = false else scope.launch { if (drawerState.isOpen) closeDrawer(drawerState) else drawerState.open() } }) { Icon(if (detailOpen.value) Icons.Default.Close else Icons.Default.Menu, "Menu") }
                    }, actions = {
                        if (dialer && current.value in setOf(Destination.Calls, Destination.Messages, Destination.Contacts, Destination.UnknownCallers)) OutlinedTextField(query.value, { query.value = it }, placeholder = { Text("Search") }, singleLine = true, modifier = Modifier.width(190.dp))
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
                if (product.value == Product.Dialer) PBXDialerHome(api, if (dialer) current.value else Destination.Calls, Modifier.padding(pad), updates, query.value, detailOpen, {
                    // The number is stored before switching, so Messages opens with it already
                    // set.
                    messageNumber.value = it
                    current.value = Destination.Messages
                }, callPermission, resumeCount, reconnecting.value)
                else Column(Modifier.padding(pad).fillMaxSize()) {
                    TabRow(0) { Destinations(product.value).forEach { Tab(current.value == it, { current.value = it }, text = { Text(it.name) }) } }
                    if (current.value == Destination.CallRecorder) CallRecorder(api, Modifier.weight(1f)) else WebServiceView(if (current.value == Destination.Settings) "Settings" else product.value, api, Modifier.weight(1f))
                }
            }
            if (keypad.value) {
                // skipPartiallyExpanded makes the keypad sheet open fully in one step instead of
                // stopping halfway.
                val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                ModalBottomSheet({ keypad.value = false }, sheetState = sheet) {
                    val context = LocalContext.current
                    Column(Modifier.fillMaxSize().padding(horizontal = 34.dp, vertical = 18.dp)) {
                        OutlinedTextField(dialNumber.value, { dialNumber.value = it }, modifier = Modifier.fillMaxWidth(), textStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold), trailingIcon = { Icon(Icons.Default.Person, null) }, placeholder = { Text("Enter number") }, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = expressive, unfocusedBorderColor = outline))
                        // Messaging copies the typed number to messageNumber, switches to Messages
                        // and closes the sheet. Placing a call leaves dialNumber unchanged.
                        Dialpad(true, { messageNumber.value = dialNumber.value; current.value = Destination.Messages; keypad.value = false }, { dialNumber.value = "" }) {
                            // A blank number neither places a call nor requests the permission.
                            if (dialNumber.value.isNotBlank()) {
                                pendingDial.value = dialNumber.value
                                // Below Android S the call is placed without a runtime check. From
                                // S on it needs CALL_PHONE, and without it only the permission
                                // request is launched. The number is already stored in
                                // pendingDial, so it is still held when the result arrives.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.callPermission()) context.placePhoneCall(dialNumber.value)
                                else callPermission.launch(Manifest.permission.CALL_PHONE)
                            }
                        }
                    }
                }
            }
        }
    }
    // This sits outside every branch, so it is composed on the splash, entry and main screens
    // alike.
    UpdateControls(updates)
}
