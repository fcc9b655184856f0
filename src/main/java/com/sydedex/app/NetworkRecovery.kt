package com.sydedex.app

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared flag telling whether the app is currently reconnecting.
 */
object NetworkRecovery {
    /**
     * Starts false; MutableStateFlow skips equal repeated values, so collectors see only changes.
     */
    val reconnecting = MutableStateFlow(false)
}
