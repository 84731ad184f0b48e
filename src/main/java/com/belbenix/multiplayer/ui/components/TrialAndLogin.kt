/*
 * Requests a trial for a server and refreshes the client. It then looks up the trial profile by
 * the same server id and logs in with it, following the same steps as loginWithProfile.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.text
import kotlinx.serialization.json.JsonObject

internal suspend fun trialAndLogin(
    client: PanelClientRepository,
    server: JsonObject,
    container: AppContainer,
    onSessionReady: () -> Unit,
    status: MutableState<String>
) {
    // These calls are not wrapped in runCatching, so their failures reach the caller.
    client.trial(server.text("id"))
    client.refresh()
    val profile = client.trialProfile(serverId = server.text("id"))
    // A missing profile sets a status message and returns before any DNS or login change.
    if (profile == null) {
        status.value = "Atualize o acesso para consultar o teste solicitado."
        return
    }
    container.panelRepository.saveActiveDns(profile.text("dns"))
    container.authRepository.login(
        username = profile.text("username"),
        password = profile.text("password"),
        remember = true,
        serverId = profile.text("server_id")
    )
    if (container.authRepository.accessProblem.value == null) onSessionReady()
}
