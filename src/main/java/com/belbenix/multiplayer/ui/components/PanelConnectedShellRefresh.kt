/*
 * Suspends until the panel repository's refresh returns, without touching any status text.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal suspend fun refreshPanel(client: PanelClientRepository) {
    client.refresh()
}
