/*
 * Signs in with credentials read from a profile object. Its dns value is saved through the panel
 * repository before login runs with remember set, and onSessionReady runs only if accessProblem is
 * null afterwards.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.text
import kotlinx.serialization.json.JsonObject

internal suspend fun loginWithProfile(
    container: AppContainer,
    profile: JsonObject,
    onSessionReady: () -> Unit
) {
    container.panelRepository.saveActiveDns(profile.text("dns"))
    container.authRepository.login(
        username = profile.text("username"),
        password = profile.text("password"),
        remember = true,
        serverId = profile.text("server_id")
    )
    if (container.authRepository.accessProblem.value == null) onSessionReady()
}
