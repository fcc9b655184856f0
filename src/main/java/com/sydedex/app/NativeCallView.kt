/*
 * Immutable call-state snapshot whose defaults give empty strings, false flags and phase "idle".
 */
package com.sydedex.app

/**
 * Data class: copy() changes single fields, and equality compares all twelve constructor
 * properties.
 */
data class NativeCallView(
    val id: String = "",
    val caller: String = "",
    val phase: String = "idle",
    val speaker: Boolean = false,
    val muted: Boolean = false,
    val route: String = "",
    val sourceId: String = "",
    val outgoing: Boolean = false,
    val held: Boolean = false,
    val busy: Boolean = false,
    val recording: Boolean = false,
    val recordId: String = ""
)
