/*
 * Picks and draws the main screen body from a set of shared state holders, and writes user actions
 * back into those same holders. A forced password change comes first, then Dialer onboarding for
 * non-admin users, and only then the screen for the current destination. A reconnecting notice and
 * a dismissable error line sit above whichever screen is chosen. Child screens never switch
 * screens themselves; their callbacks write the destination, profile, message number, pending dial
 * or detail flag, and the next composition shows the result.
 */
package com.sydedex.app

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Holds the state holders shared with the caller. Each is read through .value during composition,
 * so Compose redraws this content when any of them changes.
 */
internal class MainContentLambda(
    private val communication: Boolean,
    private val currentState: MutableState<Destination>,
    private val api: ServiceApi,
    private val updates: AppUpdates,
    private val callPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val messageNumberState: MutableState<String>,
    private val detailOpenState: MutableState<Boolean>,
    private val resumeCount: Int,
    private val reconnectingState: State<Boolean>,
    private val errorState: MutableState<String>,
    private val productState: MutableState<Product>,
    private val profileState: MutableState<JSONObject?>,
    private val authenticatedState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val pendingDialState: MutableState<String?>,
    private val pushOrderState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // A null profile or a missing flag both give false, so this gate only fires when the
        // profile explicitly sets mustChangePassword to true.
        val passwordChange = profileState.value?.optBoolean("mustChangePassword") == true
        // optBoolean and optString return false and "" for missing keys. So a Dialer profile with
        // no onboardingComplete key and role "agent" or no role at all gives true, while role
        // "admin" always gives false.
        val onboarding = productState.value == Product.Dialer &&
            profileState.value != null &&
            !profileState.value!!.optBoolean("onboardingComplete") &&
            profileState.value!!.optString("role") !in listOf("admin", "super_admin")
        // The outer scroll is applied when the forced-password or onboarding form shows, or when
        // communication is false and the destination is not Catalog. Other screens get no outer
        // scroll and must fit or scroll on their own.
        val scroll = (
            if (passwordChange || onboarding ||
                !communication && currentState.value != Destination.Catalog)
                Modifier.verticalScroll(rememberScrollState())
            else
                Modifier
        )
        // The scroll modifier comes after fillMaxSize but before the inner 16/8 dp padding, so
        // that padding scrolls along with the content.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .then(scroll)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                if (reconnectingState.value) {
                    // Shown above every branch, including the password and onboarding forms, while
                    // the reconnecting state is true.
                    Text(
                        "Reconnecting\u2026 Your session is saved.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (errorState.value.isNotBlank()) {
                    // A blank message hides both the text and the button; Dismiss sets it to "",
                    // which removes both on the next composition.
                    Text(errorState.value, color = MaterialTheme.colorScheme.error)
                    TextButton({ errorState.value = "" }) { Text("Dismiss") }
                }
                when {
                    // Branch order is the priority order. While mustChangePassword is true,
                    // onboarding and every destination screen stay hidden whatever currentState
                    // holds.
                    passwordChange -> {
                        AccountSettings(
                            productState.value,
                            api,
                            profileState.value,
                            updates,
                        ) { value ->
                            profileState.value = value
                        }
                    }
                    onboarding -> {
                        // Replaces the profile with the returned one. Once onboardingComplete is
                        // true in it, this branch stops matching and the current destination
                        // shows.
                        AccountOnboarding(api, profileState.value!!) { profileState.value = it }
                    }
                    currentState.value == Destination.Home -> {
                        // The dashboard reports a key string, and this maps it to a destination.
                        // Any key not listed, for example "wallet", falls through to Wallet.
                        LiveDashboard(
                            productState.value,
                            profileState.value,
                            api,
                        ) { key ->
                            currentState.value =
                                when (key) {
                                    "calls" -> Destination.Calls
                                    "contacts" -> Destination.Contacts
                                    "messages" -> Destination.Messages
                                    "orders" -> Destination.Orders
                                    "catalog" -> Destination.Catalog
                                    "recordings" -> Destination.Recordings
                                    else -> Destination.Wallet
                                }
                        }
                    }
                    currentState.value in listOf(
                        Destination.Calls,
                        Destination.Messages,
                        Destination.Voicemail,
                        Destination.Contacts,
                    ) -> {
                        // A missing phoneNumber gives "", and a JSON null comes back from
                        // optString as the text "null". Either one counts as no number, and the
                        // prompt appears only on Calls.
                        if ((profileState.value?.optString("phoneNumber") ?: "") in listOf("", "null") &&
                            currentState.value == Destination.Calls
                        ) {
                            TextButton({ currentState.value = Destination.Numbers }) {
                                Text("Assign your number to make and receive calls.")
                            }
                        }
                        // Rebuilt from scratch when the destination, message number or account changes.
                        key(currentState.value, messageNumberState.value, profileState.value?.optString("_id")) {
                            // Contacts is the fallback path for this group. The message number is
                            // passed only on Messages; every other destination gets "".
                            CommunicationScreen(
                                when (currentState.value) {
                                    Destination.Calls -> "/calls"
                                    Destination.Messages -> "/messages"
                                    Destination.Voicemail -> "/voicemail"
                                    else -> "/contacts"
                                },
                                api,
                                authenticatedState.value,
                                queryState.value,
                                profileState.value,
                                messageNumberState.value.takeIf { currentState.value == Destination.Messages }.orEmpty(),
                                { pendingDialState.value = it; callPermission.launch(Manifest.permission.RECORD_AUDIO) },
                                { number -> messageNumberState.value = number; currentState.value = Destination.Messages },
                                { detailOpenState.value = it },
                                resumeCount,
                            )
                        }
                    }
                    currentState.value == Destination.Wallet -> NativeOtpWallet(api)
                    // A null pushed order id becomes "", so Orders always receives a string.
                    currentState.value == Destination.Orders -> NativeOtpOrders(api, pushOrderState.value.orEmpty())
                    currentState.value == Destination.Catalog -> NativeOtpCatalog(api)
                    currentState.value == Destination.Notifications -> NotificationInbox(productState.value, api, authenticatedState.value)
                    currentState.value == Destination.Performance -> LivePerformance(api)
                    currentState.value == Destination.Recordings -> LiveRecordings(api)
                    // Numbers reuses the support screen but always with the Dialer product and the
                    // extra true argument, whatever product is current.
                    currentState.value == Destination.Numbers -> NativeSupport(Product.Dialer, api, profileState.value, true)
                    currentState.value == Destination.Support -> NativeSupport(productState.value, api, profileState.value)
                    currentState.value == Destination.Team -> NativeTeam(api, profileState.value)
                    currentState.value == Destination.Settings -> {
                        // Settings is the same AccountSettings screen as the forced password
                        // branch, and it writes the returned profile back the same way.
                        AccountSettings(productState.value, api, profileState.value, updates) {
                            profileState.value = it
                        }
                    }
                }
            },
        )
    }
}
