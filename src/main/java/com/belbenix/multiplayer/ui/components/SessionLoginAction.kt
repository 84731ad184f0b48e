/*
 * Stores a profile's DNS, logs in with its credentials, then clears section and signals readiness.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.text

import kotlinx.serialization.json.JsonObject

internal suspend fun AppContainer.selectAndLogin(
    profile: JsonObject,
    onSessionReady: () -> Unit,
    section: MutableState<String>,
) {
    panelRepository.saveActiveDns(profile.text("dns"))
    authRepository.login(
        profile.text("username"),
        profile.text("password"),
        true,
        profile.text("server_id"),
    )
    // Runs only if saving and login return normally; a throw leaves section unchanged.
    section.value = ""
    onSessionReady()
}
