/*
 * Polls until its coroutine is cancelled, refreshing the client and acknowledging deliveries every
 * five seconds.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.data.repository.PanelClientRepository
import kotlinx.coroutines.delay

internal suspend fun runPanelSyncLoop(client: PanelClientRepository) {
    while (true) {
        // Errors are swallowed here, so one failed round does not end the loop.
        runCatching {
            client.refresh()
            client.acknowledgeDelivered()
        }
        delay(5_000)
    }
}
