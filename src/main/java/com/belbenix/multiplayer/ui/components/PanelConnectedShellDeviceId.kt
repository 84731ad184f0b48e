/*
 * Shows the client's device ID in a row as groups of four characters separated by spaces, so
 * ABCDEFGHIJ becomes ABCD EFGH IJ, with a shorter last group.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal class PanelConnectedShellDeviceId(private val client: PanelClientRepository) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            client.deviceId.chunked(4).joinToString(" "),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
