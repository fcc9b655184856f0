/*
 * Tracks app activity in Compose state: a request counter, remote and audio busy flags, and named
 * holds that composables set while busy. idle combines them, so readers recompose when any of them
 * changes.
 */
package com.sydedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceAtLeast

internal object AppWork {
    var requests by mutableIntStateOf(0)
        private set
    /**
     * Starts true, so idle stays false until this is cleared.
     */
    var remoteBusy by mutableStateOf(true)
    var audioBusy by mutableStateOf(false)
    private val holds = mutableStateMapOf<String, Boolean>()
    val idle: Boolean
        get() = shouldRequireUpdate(true, false, requests, remoteBusy, audioBusy, holds.values.any { it })

    @Synchronized
    fun begin() { requests += 1 }

    @Synchronized
    fun end() { requests = (requests - 1).coerceAtLeast(0) }

    fun hold(key: String, busy: Boolean) {
        if (busy) holds[key] = true else holds.remove(key)
    }
}

@Composable
internal fun HoldUpdateWhile(key: String, busy: Boolean) {
    // A change of key or busy disposes the old effect, clearing its hold, and then applies the new
    // value.
    DisposableEffect(key, busy) {
        AppWork.hold(key, busy)
        onDispose { AppWork.hold(key, false) }
    }
}

/**
 * True only when all six conditions allow it.
 */
internal fun shouldRequireUpdate(available: Boolean, installing: Boolean, requests: Int, remoteBusy: Boolean, audioBusy: Boolean, held: Boolean): Boolean =
    available && !installing && requests == 0 && !remoteBusy && !audioBusy && !held
