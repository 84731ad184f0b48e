/*
 * Syncs and then refreshes the repository, and sets the confirmation status only after both calls
 * return.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState

import com.belbenix.multiplayer.data.repository.PanelClientRepository

suspend fun syncSession(
    repository: PanelClientRepository,
    status: MutableState<String>,
) {
    repository.sync()
    repository.refresh()
    status.value = "Acesso atualizado."
}
