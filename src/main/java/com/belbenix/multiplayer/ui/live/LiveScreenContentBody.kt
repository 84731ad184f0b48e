/*
 * Chooses the live screen layout: on a television or in landscape it shows LandscapeLiveLayout,
 * otherwise PortraitLiveLayout, which also receives a remembered ToggleCategoriesDrawerAction.
 * Both read the current LiveUiState from the delegate while drawing.
 */
package com.belbenix.multiplayer.ui.live

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.belbenix.multiplayer.core.player.PlayerManager

internal class LiveScreenContentBody(
    private val isTelevision: Boolean,
    private val isLandscape: Boolean,
    private val viewModel: LiveViewModel,
    private val playerManager: PlayerManager,
    private val onOpenFullscreen: () -> Unit,
    private val onBack: () -> Unit,
    private val uiStateDelegate: State<LiveUiState>,
) : Function2<Composer, Int, kotlin.Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    if ((changed and 0x3) != 0x2 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-502173207,changed,-1,"com.belbenix.multiplayer.cfg7ff57567.ui.live.LiveScreen.<anonymous>.<anonymous> (LiveScreen.kt:102)")
      }
      // A television takes this branch whatever its orientation, so only a non-television device
      // held in portrait reaches the portrait branch.
      if (isTelevision || isLandscape) {
        // Each branch has its own replace group, so switching orientation replaces the layout
        // instead of reusing the other branch's slots.
        composer.startReplaceGroup(-1672297245)
        LandscapeLiveLayout(
          uiStateDelegate.value,
          viewModel,
          playerManager,
          onOpenFullscreen,
          onBack,
          isTelevision,
          composer,
          0,
        )
        composer.endReplaceGroup()
      } else {
        composer.startReplaceGroup(-1672286405)
        val uiState = uiStateDelegate.value
        composer.startReplaceGroup(-1672278741)
        // This is an identity check: a new toggle action is made only when a different view model
        // instance arrives, so the portrait layout otherwise keeps the same callback.
        val invalid = composer.changedInstance(viewModel)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Companion.Empty) {
          val value = ToggleCategoriesDrawerAction(viewModel,)
          composer.updateRememberedValue(value)
          remembered = value
        }
        composer.endReplaceGroup()
        PortraitLiveLayout(
          uiState,
          viewModel,
          playerManager,
          onOpenFullscreen,
          remembered as Function0<kotlin.Unit>,
          onBack,
          composer,
          0,
        )
        composer.endReplaceGroup()
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
