/*
 * Draws one programme row of an indexed lazy list: the EpgProgram at the given index gets a
 * remembered SelectEpgProgramAction as its click handler, and a full-width FocusableSurface shows
 * an EpgRowContent built from the programme, channel, recordings and the account and appointments
 * states.
 */
package com.belbenix.multiplayer.ui.live

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier

import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.FocusableSurface

/**
 * androidx.compose.foundation.lazy.itemsIndexed(items, key, contentType, itemContent)
 */
internal class EpgProgramRowContent(
    private val items: List<*>,
    private val selectedDelegate: MutableState<*>,
    private val channel: LiveChannel,
    private val recordings: List<RecordingJob>,
    private val accountDelegate: State<*>,
    private val appointmentsDelegate: State<*>,
) : Function4<LazyItemScope, Int, Composer, Int, kotlin.Unit> {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
    var dirty = changed
    // The composer is asked only when the caller left these bits at zero: 0x4 marks a changed
    // scope and 0x2 an unchanged one, and the index uses 0x20 and 0x10 the same way.
    if ((changed and 0x6) == 0) {
      dirty = dirty or (
          if (composer.changed(scope)) 0x4 else 0x2
      )
    }
    if ((changed and 0x30) == 0) {
      dirty = dirty or (
          if (composer.changed(index)) 0x20 else 0x10
      )
    }
    // Example: changed 0 with nothing new gives dirty 0x12, and 0x12 and 0x93 is not 0x92, so the
    // row is redrawn; skipping also needs 0x80 set in changed.
    if ((dirty and 0x93) != 0x92 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1091073711,dirty,-1,"androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
      }
      val epgProgram = items.get(index) as EpgProgram
      composer.startReplaceGroup(-787152478)
      composer.startReplaceGroup(528798698)
      val invalid = composer.changed(epgProgram)
      var remembered = composer.rememberedValue()
      // The click action is rebuilt only when the programme differs from the stored one or nothing
      // is stored yet.
      if (invalid || remembered === Composer.Companion.Empty) {
        val value = SelectEpgProgramAction(epgProgram,selectedDelegate,)
        composer.updateRememberedValue(value)
        remembered = value
      }
      val onClick = remembered as Function0<kotlin.Unit>
      // Closes the inner group opened for the remembered action; the outer group closes after the
      // surface.
      composer.endReplaceGroup()
      FocusableSurface(onClick,Modifier.fillMaxWidth(),false,null,null,null,null,0f,0L,rememberComposableLambda(+127781535,true,EpgRowContent(epgProgram,channel,recordings,accountDelegate,appointmentsDelegate,),composer,0x36,),composer,0x30000030,0x1fc,)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
