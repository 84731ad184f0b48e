/*
 * Wraps the connected panel section in a composable lambda and returns it typed as a function of
 * the composer and a changed mask. Nothing is composed here; PanelConnectedShellContent runs only
 * when a caller invokes the result during composition.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The section body as PanelConnectedShellSurfaceContent calls it (accent unboxed), handing on to
 * PanelConnectedShellContent. A compiled composable lambda takes (Composer, Int).
 */
@Suppress("UNCHECKED_CAST")
internal fun PanelConnectedShellSurfaceBody(
    compact: Boolean, data: JsonObject, accent: Long, signedIn: Boolean,
    scope: CoroutineScope, client: PanelClientRepository, profiles: List<JsonObject>,
    container: AppContainer, context: Context, inbox: List<JsonObject>,
    support: JsonObject, supportUrl: String, section: MutableState<String>,
    clipboard: ClipboardManager, account: State<AccountInfo?>,
    status: MutableState<String>, connectionError: State<String>,
    code: MutableState<String>, busy: MutableState<Boolean>,
    onSessionReady: () -> Unit, recordingPlayback: MutableState<() -> Unit>,
    reportContext: MutableState<ContentReportContext>, publicError: State<String>,
    publicLoaded: State<Boolean>,
): (Composer, Int) -> Unit {
    // accent holds the packed bits of a Color, so toULong with the Color(ULong) constructor
    // restores it exactly, whereas Color(Long) would read it as a 32-bit ARGB value. All other
    // arguments pass through unchanged and in order.
    val body: @Composable () -> Unit = {
        PanelConnectedShellContent(
            compact, data, Color(accent.toULong()), signedIn, scope, client, profiles, container, context, inbox,
            support, supportUrl, section, clipboard, account, status, connectionError, code, busy,
            onSessionReady, recordingPlayback, reportContext, publicError, publicLoaded
        )
    }
    // The unchecked cast hands back the same lambda object, so the caller must invoke it with a
    // live composer.
    return body as (Composer, Int) -> Unit
}
