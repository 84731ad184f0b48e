/*
 * Stops playback by delegating directly to the container's player manager.
 */
package com.belbenix.multiplayer.ui.navigation

import com.belbenix.multiplayer.core.di.AppContainer

fun stopPlayback(container: AppContainer) {
    container.playerManager.stopPlayback()
}
