/*
 * Reads and writes the shared requested-channel state, where null means no channel is pending.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.runtime.MutableState

internal fun readRequestedChannel(state: MutableState<String?>): String? = state.value

internal fun setRequestedChannel(state: MutableState<String?>, value: String?) {
    state.value = value
}
