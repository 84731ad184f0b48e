/*
 * Refreshes the panel repository and then sets the status text. If refresh throws, the status is
 * left unchanged.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState

import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal suspend fun refreshPanelStatus(client: PanelClientRepository, status: MutableState<String>) {
    client.refresh()
    status.value = "Painel atualizado."
}
