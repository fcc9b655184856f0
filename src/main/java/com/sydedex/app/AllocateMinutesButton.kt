/*
 * Renders a "Allocate minutes" text button for the selected team member and, on click, hands every
 * shared Compose state holder plus a minutes request to nativeTeamAction, so busy, notice, refresh
 * and the form fields stay in the caller's hands.
 */
package com.sydedex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AllocateMinutesButton(
    private val scope: CoroutineScope,
    private val api: ServiceApi,
    private val selected: JSONObject,
    private val busy: MutableState<Boolean>,
    private val amount: MutableState<String>,
    private val notice: MutableState<String>,
    private val refresh: MutableIntState,
    private val email: MutableState<String>,
    private val name: MutableState<String>,
    private val member: MutableState<JSONObject?>,
    private val error: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Blank or non-numeric amounts parse to 0, so "" or "abc" disable the button, "9" disables
        // it and "10" enables it; busy also disables it.
        val enabled = !busy.value && (amount.value.toIntOrNull() ?: 0) >= 10
        TextButton(
            onClick = { nativeTeamAction(scope, busy, api, notice, refresh, email, name, amount, member, error, "/team/members/${selected.getString("_id")}/minutes", JSONObject().put("amount", amount.value.toInt()).put("operation", "allocate")) },
            enabled = enabled,
            content = { Text("Allocate minutes") },
        )
    }
}
