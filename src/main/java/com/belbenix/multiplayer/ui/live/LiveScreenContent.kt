/*
 * Wraps the live screen in AppScreenBackground, passing it a remembered composable lambda that
 * runs LiveScreenContentBody with every constructor value forwarded unchanged.
 */
package com.belbenix.multiplayer.ui.live

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.ui.components.AppScreenBackground

internal class LiveScreenContent(
  private val isTelevision: Boolean,
  private val isLandscape: Boolean,
  private val viewModel: LiveViewModel,
  private val playerManager: PlayerManager,
  private val onOpenFullscreen: Function0<kotlin.Unit>,
  private val onBack: Function0<kotlin.Unit>,
  private val uiStateDelegate: State<LiveUiState>,
) : Function2<Composer, Int, kotlin.Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The background is redrawn unless the low two bits of changed are exactly 0x2 and the
    // composer is skipping; changed 0x0 or 0x3 always redraws, while 0x2 lets a skipping composer
    // keep its last output.
    if ((changed and 0x3) != 0x2 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1369451227,changed,-1,"com.belbenix.multiplayer.cfg7ff57567.ui.live.LiveScreen.<anonymous> (LiveScreen.kt:101)")
      }
      AppScreenBackground(null,null,
          rememberComposableLambda(-502173207,true,LiveScreenContentBody(isTelevision,isLandscape,viewModel,playerManager,onOpenFullscreen,onBack,uiStateDelegate,),composer,0x36,) as Function2<Composer, Int, kotlin.Unit>,
        composer,0x180,0x3,)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipped calls keep the previous background and body.
      composer.skipToGroupEnd()
    }
  }
}
