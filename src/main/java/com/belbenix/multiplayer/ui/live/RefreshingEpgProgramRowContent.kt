/*
 * Draws one programme row of an indexed lazy list under its own group and composable lambda keys.
 * It takes the EpgProgram at the given index and passes the channel, recordings and the account
 * and appointments states through to the row content.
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
internal class RefreshingEpgProgramRowContent(
    private val items: List<*>,
    private val selectedDelegate: MutableState<*>,
    private val channel: LiveChannel,
    private val recordings: List<RecordingJob>,
    private val accountDelegate: State<*>,
    private val appointmentsDelegate: State<*>,
) : Function4<LazyItemScope, Int, Composer, Int, kotlin.Unit> {
  /**
   * Renders one programme row using SelectEpgProgramAction and EpgRowContent. The change tracking is
   * otherwise the same as in EpgProgramRowContent.
   */
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
    var dirty = changed
    // Scope bits: if the caller gave none, the composer decides, using 0x4 for a changed scope and
    // 0x2 for the same one.
    if ((changed and 0x6) == 0) {
      dirty = dirty or (
          if (composer.changed(scope)) 0x4 else 0x2
      )
    }
    // Index bits work the same way, with 0x20 for a new index and 0x10 for the same one.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (
          if (composer.changed(index)) 0x20 else 0x10
      )
    }
    // Example: changed 0x92 with a skipping composer skips the row; changed 0, even with nothing
    // new, gives dirty 0x12, which fails the test and redraws.
    if ((dirty and 0x93) != 0x92 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1091073711,dirty,-1,"androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
      }
      // Each list entry must be an EpgProgram; the cast throws for anything else, null included.
      val epgProgram = items.get(index) as EpgProgram
      composer.startReplaceGroup(-786155518)
      composer.startReplaceGroup(528830858)
      // This compares programmes by equality: an equal programme keeps the stored action, so the
      // click handler stays the same object across recompositions.
      val invalid = composer.changed(epgProgram)
      var remembered = composer.rememberedValue()
      if (invalid || remembered === Composer.Companion.Empty) {
        val value = SelectEpgProgramAction(epgProgram,selectedDelegate,)
        composer.updateRememberedValue(value)
        remembered = value
      }
      val onClick = remembered as Function0<kotlin.Unit>
      composer.endReplaceGroup()
      FocusableSurface(
        onClick,
        Modifier.fillMaxWidth(),
        false,
        null,
        null,
        null,
        null,
        0f,
        0L,
        rememberComposableLambda(
          -1686011168,
          true,
          EpgRowContent(
            epgProgram,
            channel,
            recordings,
            accountDelegate,
            appointmentsDelegate,
          ),
          composer,
          0x36,
        ),
        composer,
        0x30000030,
        0x1fc,
      )
      // Closes the outer group opened before the remembered action; start and end calls must pair
      // up in this order.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Keeps the row drawn last time instead of rebuilding it.
      composer.skipToGroupEnd()
    }
  }
}
