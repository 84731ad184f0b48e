/*
 * Click handlers for a fullscreen player's controls, written as private top-level functions that
 * read and write Compose state holders supplied by the caller. Each handler whose name ends in
 * Click first calls revealControls and then passes one action to PlayerManager or LiveViewModel.
 * Channel stepping and exit read the content id, type and title from the player's current UI
 * state. The read and write wrappers only get or set a holder's value.
 */
package com.belbenix.multiplayer.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belbenix.multiplayer.core.live.LiveResolutionOption
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.live.LiveViewModel

private fun currentPlayerState(state: State<PlayerManager.PlayerUiState>) = state.value

private fun readControlsVisible(state: MutableState<Boolean>) = state.value

private fun writeControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRevealCounter(state: MutableState<Int>) = state.value

private fun writeRevealCounter(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readChannelListVisible(state: MutableState<Boolean>) = state.value

private fun writeChannelListVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInfoPanelOpen(state: MutableState<Boolean>) = state.value

private fun writeInfoPanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCurrentProgram(state: MutableState<EpgProgram?>) = state.value

private fun readOptionsOpen(state: MutableState<Boolean>) = state.value

private fun writeOptionsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Moves to the channel step places away from the one now playing, matched by comparing each
 * channel id with the player's contentId.
 */
private fun stepChannel(
    list: List<LiveChannel>,
    model: LiveViewModel?,
    state: State<PlayerManager.PlayerUiState>,
    step: Int
) {
    // An empty list selects nothing.
    if (list.isEmpty()) return
    val currentIndex = list.indexOfFirst { it.id == currentPlayerState(state).contentId }
    // With 5 channels, index 0 and step -1 gives (0 - 1 + 5) % 5 = 4, the last channel; index 4
    // and step 1 gives 10 % 5 = 0. If nothing matches, the first channel is chosen.
    val nextIndex = if (currentIndex < 0) 0 else (currentIndex + step + list.size) % list.size
    // With a null model, nothing is selected.
    model?.selectChannelInFullscreen(list[nextIndex])
}

/**
 * The counter is incremented on every call, so repeated reveals produce a new value even when
 * controlsVisible is already true.
 */
private fun revealControls(controlsVisible: MutableState<Boolean>, revealCounter: MutableState<Int>) {
    writeControlsVisible(controlsVisible, true)
    writeRevealCounter(revealCounter, readRevealCounter(revealCounter) + 1)
}

// Playback is stopped on exit only for live or restricted content; otherwise it keeps running.
private fun exitPlayer(
    isLive: Boolean,
    playerManager: PlayerManager,
    onExit: () -> Unit,
    state: State<PlayerManager.PlayerUiState>
) {
    // The restriction check gets a request built from the current id, type and title, with its
    // last two arguments null.
    if (isLive || AdultContentGuard.isRestricted(
            PlaybackRequest(
                currentPlayerState(state).contentId,
                currentPlayerState(state).contentType,
                currentPlayerState(state).title,
                null,
                null
            )
        )
    ) {
        playerManager.stopPlayback()
    }
    // onExit runs in every case, after any stop.
    onExit()
}

private fun retryPlaybackClick(
    playerManager: PlayerManager,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>
) {
    revealControls(controlsVisible, revealCounter)
    playerManager.retryPlayback()
}

/**
 * Switches to the channel carried by the chosen resolution option, then closes the options menu.
 */
private fun selectOptionClick(
    liveViewModel: LiveViewModel?,
    option: LiveResolutionOption,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>,
    optionsOpen: MutableState<Boolean>
) {
    revealControls(controlsVisible, revealCounter)
    liveViewModel?.selectChannelInFullscreen(option.channel)
    writeOptionsOpen(optionsOpen, false)
}

/**
 * Replaces the current aspect mode with the one nextImageMode returns for it, unlike the fit, fill
 * and zoom handlers, which each set one fixed mode.
 */
private fun cycleAspectClick(
    playerManager: PlayerManager,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>,
    state: State<PlayerManager.PlayerUiState>
) {
    revealControls(controlsVisible, revealCounter)
    playerManager.setAspectMode(nextImageMode(currentPlayerState(state).aspectMode))
}

/**
 * Opens or closes the info panel. The channel list and options menu are closed either way.
 */
private fun togglePanelClick(
    channel: LiveChannel?,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>,
    channelListVisible: MutableState<Boolean>,
    optionsOpen: MutableState<Boolean>,
    infoPanelOpen: MutableState<Boolean>,
    liveViewModel: LiveViewModel?
) {
    revealControls(controlsVisible, revealCounter)
    writeChannelListVisible(channelListVisible, false)
    writeOptionsOpen(optionsOpen, false)
    // Reads the panel's state before it is flipped below. The channel is reported as focused only
    // when the panel is about to open and a channel is given.
    if (!readInfoPanelOpen(infoPanelOpen) && channel != null) {
        liveViewModel?.onChannelFocused(channel)
    }
    // Flips the value read earlier, so one click opens the panel and the next one closes it.
    writeInfoPanelOpen(infoPanelOpen, !readInfoPanelOpen(infoPanelOpen))
}

/**
 * The seek step size is decided by PlayerManager.
 */
private fun seekBackwardClick(
    playerManager: PlayerManager,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>
) {
    revealControls(controlsVisible, revealCounter)
    playerManager.seekBackward()
}

/**
 * Whether this click plays or pauses depends on PlayerManager's own state.
 */
private fun togglePlayPauseClick(
    playerManager: PlayerManager,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>
) {
    revealControls(controlsVisible, revealCounter)
    playerManager.togglePlayPause()
}

private fun seekForwardClick(
    playerManager: PlayerManager,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>
) {
    revealControls(controlsVisible, revealCounter)
    playerManager.seekForward()
}

/**
 * Always sets FIT, whatever the current mode is.
 */
private fun fitAspectClick(
    playerManager: PlayerManager,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>
) {
    revealControls(controlsVisible, revealCounter)
    playerManager.setAspectMode(AspectMode.FIT)
}

/**
 * Always sets FILL, whatever the current mode is.
 */
private fun fillAspectClick(
    playerManager: PlayerManager,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>
) {
    revealControls(controlsVisible, revealCounter)
    playerManager.setAspectMode(AspectMode.FILL)
}

/**
 * Always sets ZOOM, whatever the current mode is.
 */
private fun zoomAspectClick(
    playerManager: PlayerManager,
    controlsVisible: MutableState<Boolean>,
    revealCounter: MutableState<Int>
) {
    revealControls(controlsVisible, revealCounter)
    playerManager.setAspectMode(AspectMode.ZOOM)
}
