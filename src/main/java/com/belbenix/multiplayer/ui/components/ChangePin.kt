/*
 * Changes the parental PIN through the repository, then locks AdultContentGuard and sets a success
 * status; if the change call throws, neither later step runs.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState

import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.PanelClientRepository

suspend fun changePin(
    repository: PanelClientRepository,
    current: String,
    next: String,
    status: MutableState<String>,
) {
    repository.changeParentalPin(current, next)
    AdultContentGuard.lock()
    status.value = "PIN alterado neste aparelho."
}
