/*
 * Shows one pending team invitation as a padded column with a title and Accept and Decline
 * buttons. Each button passes the shared state holders and an invite-specific path to
 * nativeTeamAction with an empty JSON body, so the same busy, notice and refresh state is shared
 * with the caller.
 */
package com.sydedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds one invitation item, which is expected to carry an "_id" string and may carry a "manager"
 * object.
 */
private class NativeTeamInviteContent(
    private val item: JSONObject,
    private val scope: CoroutineScope,
    private val api: ServiceApi,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val refresh: MutableIntState,
    private val email: MutableState<String>,
    private val name: MutableState<String>,
    private val amount: MutableState<String>,
    private val member: MutableState<JSONObject?>,
    private val error: MutableState<String>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The fallback title appears only when "manager" is missing or not an object; a
            // manager without "name" makes optString return an empty string, so the title is
            // blank.
            Text(item.optJSONObject("manager")?.optString("name") ?: "Team invitation")
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Both buttons read the same busy flag, so while it is true neither Accept nor
                // Decline can be clicked; getString throws JSONException if "_id" is absent.
                TextButton(
                    onClick = { nativeTeamAction(scope, busy, api, notice, refresh, email, name, amount, member, error, "/team/invites/${item.getString("_id")}/accept", JSONObject()) },
                    enabled = !busy.value,
                    content = { Text("Accept") },
                )
                // Decline differs from Accept only in the path's last segment.
                TextButton(
                    onClick = { nativeTeamAction(scope, busy, api, notice, refresh, email, name, amount, member, error, "/team/invites/${item.getString("_id")}/decline", JSONObject()) },
                    enabled = !busy.value,
                    content = { Text("Decline") },
                )
            }
        }
    }
}
