/*
 * Links the device using the entered code, then reports success; if link throws, status stays
 * unchanged.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState

import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal suspend fun PanelClientRepository.linkDevice(code: MutableState<String>, status: MutableState<String>) {
    link(code.value)
    status.value = "Aparelho vinculado."
}
