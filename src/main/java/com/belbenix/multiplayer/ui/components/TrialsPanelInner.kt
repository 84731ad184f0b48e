/*
 * Lists the trial servers from the JSON payload and shows a TrialRow for each one. For each server
 * it decides whether the user owns the trial, can reuse an active profile, can start a new trial
 * or must wait. Below the list it shows loading, empty and error text, a refresh button that
 * reloads public data through the client, and a back button. While busy is true, rows and the
 * refresh button are disabled and a progress bar appears.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.text.toLongOrNull
import kotlin.text.trimEnd

internal class TrialsPanelInner(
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
        // The column scrolls because the enclosing Surface caps the panel height.
        Column(
            Modifier
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Testes disponíveis",
                style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall
            )
            Text("Escolha o servidor que deseja experimentar.", color = Color(0xFFB4C4D9))
            data.items("trials").forEach { server ->
                val user = client.trialProfile(server.text(""))
                // The trial counts as the user's own only when the profile username matches the
                // logged-in account and its dns matches the panel repository's active dns. A null
                // account never matches.
                val ownTrial =
                    user != null && user.text("username") == account.value?.username && user.text("dns")
                        .trimEnd(*charArrayOf()) == container.panelRepository.activeDns.trimEnd(*charArrayOf())
                // expires_at is in epoch seconds; a missing or non-positive value means no expiry
                val activeProfile = user != null && user.flag("enabled", true) &&
                        user.text("password").isNotBlank() &&
                        (user.text("expires_at").toLongOrNull()
                            ?.let { it <= 0L || it > System.currentTimeMillis() / 1000 } ?: true)
                val available = user == null && server.text("status") == "available"
                // Branches are checked in order, so an owned trial wins over an active one and
                // gets an empty label. A profile that exists but is disabled or expired reads
                // Teste encerrado.
                val action = when {
                    ownTrial -> ""
                    activeProfile -> "Usar acesso"
                    user != null -> "Teste encerrado"
                    available -> "Testar agora"
                    // This branch is reached only with no profile and a server that is not
                    // available, and the payload flag decides between waiting and unavailable.
                    !data.flag("trial_availability_confirmed") -> "Aguardando confirmação"
                    else -> "Teste indisponível"
                }
                // A row can be used only for an active profile or an available server, never for
                // the user's own trial and never while busy.
                val canUse = !busy.value && !ownTrial && (activeProfile || available)
                Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFF213149), contentColor = Color.White) {
                    TrialRow(canUse, scope, user, client, server, container, onSessionReady, section, status, busy, action)
                }
            }
            if (data.items("trials").isEmpty()) {
                // Before public data has loaded, an empty list reads as loading rather than as no
                // trials.
                Text(if (!publicLoaded.value) "Carregando servidores…" else "Nenhum teste disponível no momento.")
            }
            if (connectionError.value.isNotBlank()) Text(connectionError.value, color = Color(0xFFFFC7A8))
            OutlinedButton(
                onClick = {
                    perform(scope, busy, status) {
                        client.refreshPublic()
                        // Status is cleared only after refreshPublic returns.
                        status.value = ""
                    }
                },
                modifier = Modifier.appFocusTarget(!busy.value),
                enabled = !busy.value
            ) { Text("Atualizar testes") }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (status.value.isNotBlank()) Text(status.value, color = Color(0xFFFFC7A8))
            OutlinedButton(
                onClick = { section.value = "" },
                modifier = Modifier.align(Alignment.End).appFocusTarget(true)
            ) { Text("Voltar") }
        }
    }
}
