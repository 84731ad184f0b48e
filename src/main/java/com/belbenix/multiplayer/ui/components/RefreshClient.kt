/*
 * Suspending wrapper that asks the panel client to refresh.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.data.repository.PanelClientRepository

suspend fun refreshClient(client: PanelClientRepository) {
    client.refresh()
}
