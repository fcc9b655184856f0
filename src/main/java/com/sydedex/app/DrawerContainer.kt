/*
 * Builds the navigation drawer sheet: a header with the loaded profile's name and email, a
 * destination list chosen by the active product, and two session buttons. All state arrives as
 * hoisted MutableState from the caller, and the sheet both reads and writes it. Suspending work
 * runs on the given scope. Picking a destination writes current and then closes the drawer. The
 * sign-out button calls logout and then clears the session, while the sign-in button runs signIn,
 * which reloads the profile and sets authenticated, entered and error from the outcome.
 */
package com.sydedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun DrawerContainer(
    entered: MutableState<Boolean>,
    authenticated: MutableState<Boolean>,
    product: MutableState<Product>,
    scope: CoroutineScope,
    api: ServiceApi,
    profile: MutableState<JSONObject?>,
    current: MutableState<Destination>,
    drawer: DrawerState,
    error: MutableState<String>
) {
    // The width is 82% of the space offered, capped at 304dp. For example, a 360dp screen gives
    // 295.2dp, while on a 411dp screen 82% is about 337dp, so the cap of 304dp applies.
    ModalDrawerSheet(
                    modifier = Modifier
                        .widthIn(max = 304.dp)
                        .fillMaxWidth(0.82f),
                    drawerContainerColor = MaterialTheme.colorScheme.background
                ) {
                    // The column scrolls so that the eight Dialer entries plus the header and
                    // buttons stay reachable on short screens.
                    Column(
                        modifier = Modifier
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Brand()
                        Spacer(Modifier.height(18.dp))
                        // The fallback covers two cases: no profile loaded (through the elvis) and
                        // a profile without a name key (through optString). With a product label
                        // of X, both show "Sydedex X".
                        Text(profile.value?.optString("name", "Sydedex ${product.value.label}") ?: "Sydedex ${product.value.label}", fontWeight = FontWeight.SemiBold)
                        // The email line appears only once a profile is loaded; optString without
                        // a fallback yields an empty string for a missing key, not null, so the
                        // Text is still emitted.
                        profile.value?.optString("email")?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                        Spacer(Modifier.height(16.dp))
                        // Dialer gets eight destinations and every other product gets six; only
                        // Home, Support and Settings are shared. After a product switch, current
                        // may hold a destination absent from the new list, so no item is shown as
                        // selected.
                        val items = if (product.value == Product.Dialer) {
                            listOf(Destination.Home, Destination.Contacts, Destination.Recordings, Destination.Performance, Destination.Team, Destination.Numbers, Destination.Support, Destination.Settings)
                        } else {
                            listOf(Destination.Home, Destination.Catalog, Destination.Orders, Destination.Wallet, Destination.Support, Destination.Settings)
                        }
                        items.forEach { destination ->
                            NavigationDrawerItem(
                                label = { drawerItemLabel(destination) },
                                selected = current.value == destination,
                                // Navigate, then dismiss the drawer
                                onClick = { current.value = destination; scope.launch { drawer.close() } },
                                icon = { drawerItemIcon(destination) }
                            )
                        }
                        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
                        // Signs the current product out (a failure still resets), then clears the whole
                        // session and always resets the product to Dialer.
                        TextButton(onClick = { scope.launch { runCatching { api.logout(product.value) }
                            // These writes run only after logout returns or fails, so the old
                            // profile stays visible while the call is pending.
                            entered.value = false; authenticated.value = false; profile.value = null; product.value = Product.Dialer } }) { dialerLabel() }
                        TextButton(onClick = { scope.launch { signIn(api, authenticated, product, error, entered, profile) } }) { signInLabel() }
                    }
                }
}

@Composable
internal fun drawerItemLabel(destination: Destination) { Text(destination.label) }

/**
 * A null content description leaves the icon out of screen reader output; the label beside it
 * carries the text.
 */
@Composable
internal fun drawerItemIcon(destination: Destination) { Icon(destination.icon, null) }

@Composable
fun dialerLabel() { Text("Switch to Dialer") }

@Composable
fun signInLabel() { Text("Sign in") }

/**
 * Signs in again with the stored session of the current product. A 401 returns to the entry
 * screen; any other failure is shown.
 */
suspend fun signIn(api: ServiceApi, authenticated: MutableState<Boolean>, product: MutableState<Product>, error: MutableState<String>, entered: MutableState<Boolean>, profile: MutableState<JSONObject?>) {
    try {
        // The profile is fetched before any flag changes, so a failed fetch leaves authenticated
        // and entered as they were, except on a 401.
        profile.value = api.profile(product.value)
        authenticated.value = true
        entered.value = true
        // A successful fetch clears any message left by an earlier failure.
        error.value = ""
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so that a cancelled scope stops the work instead of reporting a
        // sign-in error.
        throw exception
    } catch (exception: ServiceHttpException) {
        error.value = exception.message ?: "Couldn't sign in"
        // Only a 401 sends the user back to the entry screen; any other HTTP status keeps the
        // current state and shows only the message.
        if (exception.status == 401) {
            authenticated.value = false
            entered.value = false
        }
    } catch (exception: Exception) {
        error.value = exception.message ?: "Couldn't sign in"
    }
}
