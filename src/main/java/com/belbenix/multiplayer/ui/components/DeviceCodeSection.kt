/*
 * Shows the client's device identifier under a label as a tappable button. Tapping copies the
 * identifier to the clipboard and writes a confirmation into the status state, which the caller
 * owns and displays.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.data.repository.PanelClientRepository

/**
 * Holds no state of its own, so each recomposition shows the current deviceId and writes only to
 * the passed-in status.
 */
@Composable
internal fun DeviceCodeSection(
    clipboard: ClipboardManager,
    client: PanelClientRepository,
    status: MutableState<String>,
    accent: Color,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Código do aparelho", color = Color(0xFFB4C4D9), style = MaterialTheme.typography.labelLarge)
        // The click lambda reads deviceId again when tapped rather than reusing the label's value.
        // The status message is set only after setText returns.
        TextButton(
            onClick = {
                clipboard.setText(AnnotatedString(client.deviceId))
                status.value = "Código copiado."
            },
            modifier = Modifier.appFocusTarget(true),
        ) {
            Text(client.deviceId, color = accent, fontWeight = FontWeight.Black)
        }
    }
}
