package com.sydedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CallControl(
    label: String,
    icon: ImageVector,
    background: Color,
    selected: Boolean = false,
    enabled: Boolean = true,
    clicked: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Selection changes only the icon tint, to dark instead of white. The caller's background
        // is used as given, and disabled colors keep the library defaults.
        FilledIconButton(
            onClick = clicked,
            enabled = enabled,
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = background,
                contentColor = if (selected) Color(0xFF081525) else Color.White
            )
        ) {
            // The label doubles as the icon's content description, so screen readers announce the
            // same text that is shown below the button.
            Icon(icon, label, Modifier.size(30.dp))
        }
        Text(label, color = Color.White.copy(alpha = .85f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
