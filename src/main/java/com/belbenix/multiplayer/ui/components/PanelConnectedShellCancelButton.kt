/*
 * Draws the Cancel button of the parental PIN prompt as a composable body that takes a Composer
 * and change flags. Its click handler is kept in the composition's remembered slot and rebuilt
 * only when the container instance changes. Pressing it cancels the pending parental request
 * through the player manager, then drops any waiting protected action and empties the typed PIN.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.belbenix.multiplayer.core.di.AppContainer

internal class PanelConnectedShellCancelButton(
    private val container: AppContainer,
    private val protectedAction: MutableState<(() -> Unit)?>,
    private val parentalPin: MutableState<String>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // When the caller reports no changed inputs and the composer may skip, the button already
        // on screen stays as it is and none of the code below runs.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -373387073, changed, -1,
                    "com.belbenix.multiplayer.cfg7ff57567.ui.components.PanelConnectedShell.<anonymous>.<anonymous>.<anonymous> (PanelConnectedShell.kt:388)"
                )
            }
            // The replace group holds the remembered slot read below, and it must be closed by
            // endReplaceGroup before the button is drawn.
            composer.startReplaceGroup(-647092525)
            val inputsChanged = composer.changedInstance(container)
            var remembered = composer.rememberedValue()
            // An empty slot means this is the first composition, so the handler is built then.
            // Later passes reuse the same lambda instance, which keeps onClick stable for
            // TextButton.
            if (inputsChanged || remembered === Composer.Empty) {
                val onCancel: () -> Unit = {
                    container.playerManager.cancelParentalRequest()
                    protectedAction.value = null
                    parentalPin.value = ""
                }
                remembered = onCancel
                composer.updateRememberedValue(onCancel)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            val modifier = Modifier.appFocusTarget(true)
            val button: @Composable () -> Unit = {
                TextButton(onClick = onClick, modifier = modifier) {
                    Text("Cancelar")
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
