/*
 * Draws the rounded, dark panel that frames the connected shell and hands all of its content to
 * PanelConnectedShellSurfaceBody. The frame's size depends on the selected section, on whether the
 * layout is compact, and on the current screen height. Every constructor value goes straight
 * through to the body, which runs on the composer active inside the Surface content slot. Section
 * is passed as the MutableState itself, not as its current value.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class PanelConnectedShellSurfaceContent(
    private val compact: Boolean,
    private val screen: Configuration,
    private val section: MutableState<String>,
    private val data: JsonObject,
    private val accent: Long,
    private val signedIn: Boolean,
    private val scope: CoroutineScope,
    private val client: PanelClientRepository,
    private val profiles: List<JsonObject>,
    private val container: AppContainer,
    private val context: Context,
    private val inbox: List<JsonObject>,
    private val support: JsonObject,
    private val supportUrl: String,
    private val clipboard: ClipboardManager,
    private val account: State<AccountInfo?>,
    private val status: MutableState<String>,
    private val connectionError: State<String>,
    private val code: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val onSessionReady: () -> Unit,
    private val recordingPlayback: MutableState<() -> Unit>,
    private val reportContext: MutableState<ContentReportContext>,
    private val publicError: State<String>,
    private val publicLoaded: State<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Low bits of changed equal to 2 mean nothing changed, so a skipping composer may reuse the
        // whole group without drawing it again.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -142783052, changed, -1,
                    "com.belbenix.multiplayer.cfg7ff57567.ui.components.PanelConnectedShell.<anonymous>.<anonymous>.<anonymous> (PanelConnectedShell.kt:310)"
                )
            }
            // Width is capped at 600dp for the Aparelho section and 760dp otherwise, then fills
            // 96% of the available width when compact and 92% when not. Height is capped at the
            // screen height minus 24dp, but never below 180dp: a 720dp screen gives 696dp, while a
            // 190dp screen gives 166, which is raised to 180.
            val modifier = Modifier
                .widthIn(max = (if (section.value == "Aparelho") 600 else 760).dp)
                .fillMaxWidth(if (compact) 0.96f else 0.92f)
                .heightIn(max = (screen.screenHeightDp - 24).coerceAtLeast(180).dp)
            // The modifier is built before this lambda, so the lambda only captures it and the
            // size rules above are worked out once per pass.
            val surface: @Composable () -> Unit = {
                Surface(
                    modifier = modifier,
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFF101B2B),
                    contentColor = Color.White
                ) {
                    // Arguments are positional, so their order must match the body's constructor.
                    // Section sits after supportUrl here, unlike its place in this class's own
                    // constructor.
                    PanelConnectedShellSurfaceBody(
                        compact, data, accent, signedIn, scope, client, profiles, container, context, inbox,
                        support, supportUrl, section, clipboard, account, status, connectionError, code, busy,
                        onSessionReady, recordingPlayback, reportContext, publicError, publicLoaded
                    ).invoke(currentComposer, 0)
                }
            }
            // A compiled composable lambda takes (Composer, Int), so it can run on this composer directly.
            @Suppress("UNCHECKED_CAST")
            val render = surface as (Composer, Int) -> Unit
            // Passing 0 as the change flags gives no hints about unchanged inputs, so the Surface
            // call decides for itself what to redraw.
            render(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
