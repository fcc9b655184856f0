/*
 * Chooses how to handle a permission from its state, and which SDK levels need runtime or
 * special-access grants.
 */
package com.sydedex.app

internal fun accessAction(granted: Boolean, requestedBefore: Boolean):
    AccessAction = when {
    granted -> AccessAction.None
    // Reached only when not granted, so a granted permission wins even if it was requested before.
    requestedBefore -> AccessAction.Settings
    else -> AccessAction.Request
}

internal fun notificationRuntimePermission(sdk: Int) = sdk >= 33

internal fun bluetoothRuntimePermission(sdk: Int) = sdk >= 31

internal fun fullScreenSpecialAccess(sdk: Int) = sdk >= 34
