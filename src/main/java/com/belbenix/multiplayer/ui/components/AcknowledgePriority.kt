/*
 * Acknowledges a priority entry through the panel client, passing its "id" text and the flag true.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.text
import kotlinx.serialization.json.JsonObject

suspend fun acknowledgePriority(
    client: PanelClientRepository,
    priority: JsonObject
) {
    client.acknowledge(priority.text("id"), true)
}
