/*
 * Acknowledges one delivery by id as successful, discarding any failure the client throws.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal suspend fun acknowledgeDeliveryById(client: PanelClientRepository, id: String) {
    runCatching { client.acknowledge(id = id, success = true) }
}
