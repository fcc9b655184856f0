/*
 * Renders a card summarising an account from an optional JSON profile: a fixed heading, an avatar
 * beside the name and a selectable email, a divider, then country and currency side by side. Each
 * field is read with optString, so a null profile or missing key falls back to an empty string or
 * a dash instead of failing.
 */
package com.sydedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun OtpAccountCard(profile: JSONObject?) {
    // A null profile and an absent key both end as an empty email, so the name helper and the
    // email Text always receive a non-null string.
    val email = profile?.optString("email").orEmpty()
    val name = accountDisplayName(profile?.optString("name"), email)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFFE5F3EB),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = "VELTRO OTP",
                style = MaterialTheme.typography.labelMedium,
                color = callGreen,
                fontWeight = FontWeight.Bold,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                PersonAvatar(name, Modifier.size(56.dp))
                // Weight 1 gives this column only the width left after the 56 dp avatar and the 14
                // dp gap, so a long name or email wraps inside the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    // Wrapping the email lets the user select and copy it.
                    SelectionContainer {
                        Text(text = email)
                    }
                }
            }
            HorizontalDivider(color = Color(0xFFC7DFD0))
            // SpaceBetween pins the country column to the left edge and the currency column to the
            // right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column {
                    Text("Account country", style = MaterialTheme.typography.labelSmall)
                    // Blank values also show a dash: for {"country":""} ifBlank yields "—", and
                    // the elvis covers a null profile.
                    Text(
                        profile?.optString("country")?.ifBlank { "—" } ?: "—",
                        fontWeight = FontWeight.Medium,
                    )
                }
                Column {
                    Text("Wallet currency", style = MaterialTheme.typography.labelSmall)
                    Text(
                        profile?.optString("currency")?.ifBlank { "—" } ?: "—",
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
