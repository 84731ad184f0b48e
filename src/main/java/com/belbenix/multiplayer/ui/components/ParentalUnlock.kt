/*
 * Sends the typed PIN to the panel repository and, on success, clears the PIN and the error. It
 * then either lifts the adult content guard and runs the protected action that was waiting, or
 * lets the player manager go ahead with its parental request. Any exception leaves the PIN as
 * typed and shows an error message.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal suspend fun parentalUnlock(
    repository: PanelClientRepository,
    container: AppContainer,
    parentalPin: MutableState<String>,
    parentalError: MutableState<String>,
    protectedAction: MutableState<(() -> Unit)?>
) {
    try {
        repository.unlockParental(parentalPin.value)
        parentalPin.value = ""
        parentalError.value = ""
        if (protectedAction.value != null) {
            AdultContentGuard.unlock()
            // The action is cleared before it runs, so it fires only once and finds no pending
            // action if it opens the prompt again.
            val action = protectedAction.value
            protectedAction.value = null
            action?.invoke()
        } else {
            container.playerManager.allowParentalRequest()
        }
    } catch (e: Exception) {
        parentalError.value = "PIN incorreto ou não configurado no painel."
    }
}
