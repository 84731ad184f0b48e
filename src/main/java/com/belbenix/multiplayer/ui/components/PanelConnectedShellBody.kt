/*
 * Renders the access-problem screen shown when the session is blocked, expired or under
 * verification, passing ExpiredAccessScreen a title, the problem text, account, device and support
 * details and a set of callbacks. The callbacks copy the username, open the support link, run a
 * session refresh through perform, ask for exit confirmation and, only when payments are on,
 * request a renewal. Refresh and the options panel share the busy and status states, which this
 * screen reads back each time it recomposes. When the access is not blocked, the extra slot shows
 * the active profile and, if any exist, the trials and other usable profiles.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.security.AccessValidity
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class PanelConnectedShellBody(
    private val supportUrl: String,
    private val blocked: Boolean,
    private val client: PanelClientRepository,
    private val support: JsonObject,
    private val clipboard: ClipboardManager,
    private val account: State<AccountInfo?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val onSessionReady: () -> Unit,
    private val payments: Boolean,
    private val accessProblem: State<String?>,
    private val status: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val confirmingExit: MutableState<Boolean>,
    private val expiredRenewal: MutableState<Boolean>,
    private val data: JsonObject,
    private val profiles: List<JsonObject>,
) {
    @Composable
    operator fun invoke() {
        // Order matters: a blocked account gets the blocked title even when it is also expired.
        val title = when {
            blocked -> "Acesso bloqueado"
            AccessValidity.expired(account.value) -> "Renove seu acesso IPTV"
            else -> "Verificação de acesso"
        }
        // A null problem is shown as an empty message rather than being skipped.
        val problem = accessProblem.value.orEmpty()

        // account.value is read when the click happens, so the current username is copied; with no
        // account an empty string goes to the clipboard.
        val copyUsername = remember(clipboard, account, context) {
            {
                clipboard.setText(AnnotatedString(account.value?.username.orEmpty()))
                Toast.makeText(context, "Usuário copiado", Toast.LENGTH_SHORT).show()
            }
        }
        // startActivity throws when no app can open the link; runCatching turns that into a toast
        // pointing to the QR code instead of a crash.
        val openSupport: () -> Unit = remember(context, supportUrl) {
            {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl)))
                }.onFailure {
                    Toast.makeText(
                        context,
                        "Escaneie o QR code com seu celular para falar com o suporte.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
        // perform receives the shared busy and status states, so the screen's busy flag and status
        // text follow this refresh.
        val refresh = remember(scope, client, container, onSessionReady) { {
            perform(scope, busy, status) {
                refreshSession(container, client, onSessionReady)
            }
        } }
        // No remember keys, so the lambda is built once and only sets the flag that asks for exit
        // confirmation.
        val exitAction = remember { { confirmingExit.value = true } }
        // With payments off, onRenew is null.
        val onRenew = if (payments) remember { { expiredRenewal.value = true } } else null

        ExpiredAccessScreen(
            title = title,
            message = problem,
            username = account.value?.username.orEmpty(),
            device = Build.MODEL,
            deviceId = client.deviceId,
            supportName = support.text("name", "Atendimento"),
            supportPhoto = support.text("photo_url"),
            supportPhone = support.text("whatsapp"),
            contactUrl = supportUrl,
            status = status.value,
            busy = busy.value,
            onCopy = copyUsername,
            onContact = openSupport,
            onRefresh = refresh,
            onExit = exitAction,
            onRenew = onRenew,
        ) {
            // Blocked access gets no active-profile line and no alternative profiles or trials.
            if (!blocked) {
                // Alternatives need an expires_at in epoch seconds later than now: with the clock
                // at 150000 ms (150 s), expires_at 100 is dropped, and a missing or non-numeric
                // value counts as 0 and is dropped too.
                val trialProfiles = data.items("available_trials")
                // Usable, unexpired profiles other than the one currently in use
                val profileChoices = profiles.filter { profile ->
                    profile.flag("enabled", true) &&
                        profile.text("password").isNotBlank() &&
                        (profile.text("expires_at").toLongOrNull() ?: 0L) > System.currentTimeMillis() / 1000 &&
                        !(profile.text("username") == account.value?.username &&
                            profile.text("dns").trimEnd(*charArrayOf()) ==
                            container.panelRepository.activeDns.trimEnd(*charArrayOf()))
                }
                // The active profile is the first one whose username and dns match the account and
                // the panel repository's active DNS, the same test the filter uses to exclude it;
                // with no match no line is drawn.
                profiles.firstOrNull { profile ->
                    profile.text("username") == account.value?.username &&
                        profile.text("dns").trimEnd(*charArrayOf()) ==
                        container.panelRepository.activeDns.trimEnd(*charArrayOf())
                }?.let { active ->
                    Text(
                        "Perfil: ${active.text("server_name")} · " +
                            active.text("username"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The options panel appears only when there is at least one trial or one
                // alternative profile.
                if (trialProfiles.isNotEmpty() || profileChoices.isNotEmpty()) {
                    Surface(
                        color = Color(0xFF102D40),
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        // Passing the same scope, busy and status lets actions in the options
                        // panel drive the same busy indicator and status text as refresh.
                        OtherOptionsContent(
                            available = trialProfiles,
                            activeAlternatives = profileChoices,
                            scope = scope,
                            container = container,
                            onSessionReady = onSessionReady,
                            busy = busy,
                            status = status,
                            client = client,
                        ).Content()
                    }
                }
            }
        }
    }
}
