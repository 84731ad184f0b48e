/*
 * Flow collector that ignores each emitted channel's value and simply calls the fullscreen
 * callback once per emission.
 */
package com.belbenix.multiplayer.ui.live

import com.belbenix.multiplayer.domain.model.LiveChannel

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelFullscreenCollector(
  private val onOpenFullscreen: Function0<kotlin.Unit>,
) : FlowCollector<LiveChannel> {
  override suspend fun emit(channel: LiveChannel) {
    onOpenFullscreen.invoke()
  }
}
