/*
 * Renders the trials panel as a rounded dark card sized to the screen, and passes every state
 * holder it receives straight through to TrialsPanelInner, which draws the list. The class keeps
 * no state of its own. The caller owns the account, busy flag, section, status, load flag and
 * connection error, and shares them by reference, so changes made inside the inner panel reach the
 * caller.
 */
package com.belbenix.multiplayer.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Instances are used as composable functions through invoke, and screen is read only to cap the
 * panel height.
 */
internal class TrialsPanelContent(
    private val screen: Configuration,
    private val compact: Boolean,
    private val data: JsonObject,
    private val scope: CoroutineScope,
    private val client: PanelClientRepository,
    private val container: AppContainer,
    private val account: State<AccountInfo?>,
    private val busy: MutableState<Boolean>,
    private val onSessionReady: () -> Unit,
    private val section: MutableState<String>,
    private val status: MutableState<String>,
    private val publicLoaded: State<Boolean>,
    private val connectionError: State<String>,
) {
    @Composable
    operator fun invoke() {
        // Width is at most 680dp and 92% of the available width. Height is the screen height minus
        // 24dp but never below 180dp, so a 600dp screen gives 576dp and a 150dp screen still gets
        // 180dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth(0.92f)
                .heightIn(max = (screen.screenHeightDp - 24).coerceAtLeast(180).dp),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF111D31),
            contentColor = Color.White,
        ) {
            // The inner panel is built and called with () in one step on every recomposition.
            TrialsPanelInner(
                compact = compact,
                data = data,
                scope = scope,
                client = client,
                container = container,
                account = account,
                busy = busy,
                onSessionReady = onSessionReady,
                section = section,
                status = status,
                publicLoaded = publicLoaded,
                connectionError = connectionError
            )()
        }
    }
}
