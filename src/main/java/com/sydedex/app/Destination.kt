/*
 * Defines the fixed set of app screens, each pairing a user-facing label with an outlined Material
 * icon, and its constants carry no other state.
 */
package com.sydedex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AddIcCall
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Voicemail
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Constants keep declaration order, so ordinal and entries follow the order below; moving a line
 * changes that order for any code that iterates or stores ordinals.
 */
internal enum class Destination(val label: String, val icon: ImageVector) {
    Home("Dashboard", Icons.Outlined.Home),
    Calls("Calls", Icons.Outlined.Call),
    Contacts("Contacts", Icons.Outlined.PeopleOutline),
    Messages("Messages", Icons.Outlined.ChatBubbleOutline),
    Voicemail("Voicemail", Icons.Outlined.Voicemail),
    /**
     * The constant name and its label differ here: Catalog shows as "Get OTP".
     */
    Catalog("Get OTP", Icons.Outlined.Password),
    Orders("Orders", Icons.Outlined.ReceiptLong),
    Wallet("Wallet", Icons.Outlined.AccountBalanceWallet),
    Support("Support", Icons.Outlined.HelpOutline),
    Recordings("Recordings", Icons.Outlined.GraphicEq),
    Performance("Performance", Icons.Outlined.BarChart),
    Team("Team", Icons.Outlined.Groups),
    /**
     * As with Catalog, the visible label "Buy number" does not match the constant name Numbers.
     */
    Numbers("Buy number", Icons.Outlined.AddIcCall),
    Settings("Settings", Icons.Outlined.Settings),
    Notifications("Notifications", Icons.Outlined.Notifications),
}
