/*
 * Draws the Unlock button of the parental PIN prompt and connects its click to the suspend
 * parentalUnlock routine, which is handed to perform along with the coroutine scope, busy flag and
 * status state. The button is enabled and focusable only while nothing is busy and at least four
 * PIN characters are typed. Its click handler is remembered in the composition and rebuilt only
 * when the scope, repository or container instance changes.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Unlock button for the parental PIN prompt. It starts the unlock through
 * perform.
 */
internal class PanelConnectedShellParentalButton(
    private val scope: CoroutineScope,
    private val client: PanelClientRepository,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val parentalPin: MutableState<String>,
    private val parentalError: MutableState<String>,
    private val protectedAction: MutableState<(() -> Unit)?>,
    private val status: MutableState<String>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1636885053, changed, -1,
                    "com.belbenix.multiplayer.cfg7ff57567.ui.components.PanelConnectedShell.<anonymous>.<anonymous>.<anonymous> (PanelConnectedShell.kt:388)"
                )
            }
            // Example: a PIN of "123" keeps the button disabled and "1234" enables it, while a
            // busy state disables it whatever the length. The focus modifier below repeats the
            // same test so that focus and enablement agree.
            val enabled = !busy.value && parentalPin.value.length >= 4
            val modifier = Modifier.appFocusTarget(!busy.value && parentalPin.value.length >= 4)
            composer.startReplaceGroup(-647108114)
            // Uses or rather than || so that all three changedInstance calls run on every pass.
            // Each call reads and updates its own slot, so short-circuiting would skip slots and
            // misalign the composition.
            val inputsChanged = composer.changedInstance(scope) or composer.changedInstance(client) or composer.changedInstance(container)
            var remembered = composer.rememberedValue()
            if (inputsChanged || remembered === Composer.Empty) {
                // The lambda reads the PIN and the other states only when clicked, so the PIN it
                // sends is the one current at click time, not at composition time.
                val onUnlock: () -> Unit = {
                    perform(scope, busy, status) {
                        parentalUnlock(client, container, parentalPin, parentalError, protectedAction)
                    }
                }
                remembered = onUnlock
                composer.updateRememberedValue(onUnlock)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            val button: @Composable () -> Unit = {
                Button(onClick = onClick, modifier = modifier, enabled = enabled) {
                    Text("Desbloquear")
                }
            }
            // A compiled composable lambda takes (Composer, Int), so it can run on this composer directly.
            @Suppress("UNCHECKED_CAST")
            val render = button as (Composer, Int) -> Unit
            render(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
