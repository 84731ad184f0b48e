/*
 * Checks LiveChannelClickHandler.handleClick, which takes a clicked channel and the current
 * LiveChannelSelectionState and returns a ClickResult together with the next state. The test is
 * one chain in which each call gets the state returned by the call before it, so the steps must
 * stay in order: start the mini player, open fullscreen, switch channel, then ignore an empty id.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.core.live.LiveChannelClickHandler.ClickResult
import com.belbenix.multiplayer.domain.model.LiveChannel
import org.junit.Assert.assertEquals
import org.junit.Test

class LiveChannelClickHandlerTest {
    /**
     * Every field except the id is fixed, so the cases differ only by channel id.
     */
    private fun channel(id: String) = LiveChannel(id, "Canal $id", null, "1", null, "ts", null)

    @Test
    fun firstClickPlaysInTheMiniPlayerSecondOpensFullscreen() {
        val (first, afterFirst) = LiveChannelClickHandler.handleClick(channel("10"), LiveChannelSelectionState())
        assertEquals(ClickResult.StartMiniPlayer, first)
        assertEquals(LiveChannelSelectionState("10", "10"), afterFirst)

        // Focus moved to another channel, then back: the playing one opens fullscreen.
        val (second, afterSecond) = LiveChannelClickHandler.handleClick(channel("10"), afterFirst.copy(selectedChannelId = "11"))
        assertEquals(ClickResult.OpenFullscreen, second)
        assertEquals(LiveChannelSelectionState("10", "10"), afterSecond)

        val (switch, afterSwitch) = LiveChannelClickHandler.handleClick(channel("11"), afterSecond)
        assertEquals(ClickResult.StartMiniPlayer, switch)
        assertEquals(LiveChannelSelectionState("11", "11"), afterSwitch)

        val (ignored, unchanged) = LiveChannelClickHandler.handleClick(channel(""), afterSwitch)
        assertEquals(ClickResult.Ignored, ignored)
        assertEquals(afterSwitch, unchanged)
    }
}
