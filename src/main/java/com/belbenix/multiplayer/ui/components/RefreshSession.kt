/*
 * Refreshes the panel client while ignoring its failures, then refreshes auth access.
 * onSessionReady runs only when accessProblem is null after both steps.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal suspend fun refreshSession(
    container: AppContainer,
    client: PanelClientRepository,
    onSessionReady: () -> Unit
) {
    runCatching { client.refresh() }
    container.authRepository.refreshAccess()
    if (container.authRepository.accessProblem.value == null) onSessionReady()
}
