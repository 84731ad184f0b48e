package com.belbenix.multiplayer.ui.live

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel

/** Click of an EPG row (EpgProgramRowContent): selects the programme, which opens its dialog. */
internal class SelectEpgProgramAction(
    private val epgProgram: EpgProgram,
    private val selectedDelegate: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        @Suppress("UNCHECKED_CAST")
        (selectedDelegate as MutableState<EpgProgram?>).value = epgProgram
    }
}

private val epgPanelRow: @Composable (EpgProgram) -> Unit = { EpgRow(program = it) }

/** Content of an EPG row's FocusableSurface: the programme row of LiveScreen. */
internal class EpgRowContent(
    private val epgProgram: EpgProgram,
    private val channel: LiveChannel,
    private val recordings: List<RecordingJob>,
    private val accountDelegate: State<*>,
    private val appointmentsDelegate: State<*>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // A composable lambda takes the composer and a changed mask (0: compare everything). Kotlin's
        // cast to a function type checks the first FunctionN it finds, so the lambda is reached
        // through ComposableLambda.
        (epgPanelRow as ComposableLambda).invoke(epgProgram, composer, 0)
    }
}
