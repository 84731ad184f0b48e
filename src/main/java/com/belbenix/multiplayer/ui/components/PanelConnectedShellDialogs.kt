/*
 * Layers the connected panel's dialogs over a gate that shows either an access-denied body or the
 * caller's content. Each dialog is composed only while its condition holds. Dialogs read and write
 * shared MutableState holders such as section, busy and protectedAction, so a dialog closes by
 * resetting the state that opened it. An access problem hides every dialog after the renewal, exit
 * and busy ones. Maintenance, a block or a priority notice hides the section and parental dialogs
 * and shows the blocking card, which is composed last.
 */
package com.belbenix.multiplayer.ui.components

import android.app.Activity
import android.content.Context
import android.content.res.Configuration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.window.DialogProperties

import coil.ImageLoader

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.domain.model.AccountInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
internal fun PanelConnectedShellDialogs(
    payments: Boolean,
    container: AppContainer,
    context: Context,
    maintaining: Boolean,
    blocked: Boolean,
    priority: JsonObject?,
    accessProblem: State<String?>,
    supportUrl: String,
    client: PanelClientRepository,
    support: JsonObject,
    clipboard: ClipboardManager,
    account: State<AccountInfo?>,
    scope: CoroutineScope,
    onSessionReady: () -> Unit,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    confirmingExit: MutableState<Boolean>,
    expiredRenewal: MutableState<Boolean>,
    data: JsonObject,
    profiles: List<JsonObject>,
    content: @Composable () -> Unit,
    screen: Configuration,
    section: MutableState<String>,
    compact: Boolean,
    publicLoaded: State<Boolean>,
    connectionError: State<String>,
    accent: Color,
    signedIn: Boolean,
    inbox: List<JsonObject>,
    code: MutableState<String>,
    recordingPlayback: MutableState<() -> Unit>,
    reportContext: MutableState<ContentReportContext>,
    publicError: State<String>,
    parentalPrompt: State<Boolean>,
    protectedAction: MutableState<(() -> Unit)?>,
    parentalPin: MutableState<String>,
    parentalError: MutableState<String>,
    maintenance: JsonObject,
    gifLoader: ImageLoader,
    priorityFocus: FocusRequester
) {
    // When accessProblem holds a message, PanelConnectedShellBody is built from these arguments
    // and the composable it returns is called at once through the trailing (). With no problem,
    // the caller's content renders instead.
    AccessContentGate(
        denied = accessProblem.value != null,
        deniedContent = {
            PanelConnectedShellBody(
                supportUrl = supportUrl,
                blocked = blocked,
                client = client,
                support = support,
                clipboard = clipboard,
                account = account,
                context = context,
                scope = scope,
                container = container,
                onSessionReady = onSessionReady,
                payments = payments,
                accessProblem = accessProblem,
                status = status,
                busy = busy,
                confirmingExit = confirmingExit,
                expiredRenewal = expiredRenewal,
                data = data,
                profiles = profiles
            )()
        },
        content = { content() }
    )
    // The renewal dialog needs the flag, denied access and payments enabled. Dismissing it clears
    // expiredRenewal, so it stays closed until the flag is set again.
    if (expiredRenewal.value && accessProblem.value != null && payments) {
        AppDialog(onDismiss = { expiredRenewal.value = false }) {
            ExpiredRenewalDialog(screen, profiles, data, expiredRenewal)
        }
    }
    if (confirmingExit.value) {
        // Exit stops playback first and then finishes the host activity. If context is not an
        // Activity, the as? cast gives null and only playback stops.
        ExitConfirmation(
            onCancel = { confirmingExit.value = false },
            onExit = {
                container.playerManager.stopPlayback()
                (context as? Activity)?.finish()
            }
        )
    }
    // Non-dismissable progress dialog while an action is running
    if (busy.value) {
        // The two false arguments turn off dismissal by back press and by outside tap. The empty
        // onDismiss also does nothing, so the dialog lasts until busy is reset.
        AppDialog(onDismiss = {}, properties = DialogProperties(false, false)) {
            BusyDialogContent("Ação em andamento", "Aguarde um instante")
        }
    }
    // The trial section gets its own full-width dialog. Unlike the dialog below, it does not check
    // priority. Dismissing sets section to an empty string, which closes it without opening the
    // general surface.
    if (accessProblem.value == null && section.value == "Teste gratuito" && !maintaining && !blocked) {
        AppDialog(onDismiss = { section.value = "" }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            TrialsPanelContent(screen, compact, data, scope, client, container, account, busy, onSessionReady, section, status, publicLoaded, connectionError)()
        }
    }
    // For example, a non-blank section other than the trial one opens the surface only while
    // priority is null. With a notice pending, nothing shows here and the section value is kept.
    if (accessProblem.value == null && section.value.isNotBlank() && section.value != "Teste gratuito" && !maintaining && !blocked && priority == null) {
        AppDialog(onDismiss = { section.value = "" }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // accent is passed as accent.value.toLong(), which reinterprets the Color's packed
            // bits as a Long.
            PanelConnectedShellSurfaceContent(compact, screen, section, data, accent.value.toLong(), signedIn, scope, client, profiles, container, context, inbox, support, supportUrl, clipboard, account, status, connectionError, code, busy, onSessionReady, recordingPlayback, reportContext, publicError, publicLoaded).invoke(currentComposer, 0)
        }
    }
    // The PIN prompt opens when parentalPrompt is true or a protected action is queued.
    if (
        accessProblem.value == null &&
        (parentalPrompt.value || protectedAction.value != null) &&
        priority == null &&
        !maintaining &&
        !blocked
    ) {
        StyledAppAlertDialog(
            onDismissRequest = {
                container.playerManager.cancelParentalRequest()
                protectedAction.value = null
                parentalPin.value = ""
            },
            confirmButton = {
                PanelConnectedShellParentalButton(scope, client, container, busy, parentalPin, parentalError, protectedAction, status).invoke(currentComposer, 0)
            },
            dismissButton = { PanelConnectedShellCancelButton(container, protectedAction, parentalPin).invoke(currentComposer, 0) },
            title = { ParentalPromptTitle() },
            text = { parentalPinContent(parentalPin, parentalError)() }
        )
    }
    // Blocking dialog while maintenance, a block or a priority notice is active
    if (accessProblem.value == null && (maintaining || blocked || priority != null)) {
        // This card appears only with access granted. Dismissal is disabled and onDismiss is
        // empty, so it remains until maintaining, blocked and priority all clear.
        AppDialog(onDismiss = {}, properties = DialogProperties(false, false, false)) {
            PanelConnectedShellCard(screen, maintaining, maintenance, gifLoader, priority, accent, blocked, data, priorityFocus, scope, client, supportUrl, busy, status, confirmingExit)
        }
    }
}
