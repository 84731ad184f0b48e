package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.LiveChannel

/**
 * What a click on a live channel does: a channel that is not playing starts in the mini player;
 * clicking the channel already playing opens it fullscreen; a channel without an id is ignored.
 */
object LiveChannelClickHandler {
    sealed interface ClickResult {
        data object StartMiniPlayer : ClickResult
        data object OpenFullscreen : ClickResult
        data object Ignored : ClickResult
    }

    fun handleClick(channel: LiveChannel, state: LiveChannelSelectionState): Pair<ClickResult, LiveChannelSelectionState> =
        when {
            channel.id.isBlank() -> ClickResult.Ignored to state
            channel.id == state.playingChannelId -> ClickResult.OpenFullscreen to state.copy(selectedChannelId = channel.id)
            else -> ClickResult.StartMiniPlayer to state.copy(selectedChannelId = channel.id, playingChannelId = channel.id)
        }
}
