package com.sydedex.app

import androidx.compose.material3.DrawerState

/**
 * Suspends until the open animation ends, so it must run inside a coroutine.
 */
internal suspend fun openDrawer(drawer: DrawerState) { drawer.open() }

/**
 * Suspends until the close animation ends, so it must run inside a coroutine.
 */
internal suspend fun closeDrawer(drawer: DrawerState) { drawer.close() }
