/*
 * Renders a Compose section that lists two kinds of JSON-described entries, each with its own
 * action button. The constructor holds the two lists, the coroutine scope, the container, the
 * repository and two MutableState values that the caller owns. Content reads all of these during
 * composition. Each click hands scope, busy and status to perform together with a block:
 * loginWithProfile for activeAlternatives rows, or trialAndLogin for available rows. Both blocks
 * receive onSessionReady unchanged, and every button is gated by the same busy flag.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.text

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The class keeps no state of its own, so any write to busy or status shows up both here and in
 * the caller.
 */
internal class OtherOptionsContent(
    private val available: List<JsonObject>,
    private val activeAlternatives: List<JsonObject>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val onSessionReady: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val client: PanelClientRepository,
) {
    /**
     * Reading busy.value during composition subscribes this content to it, so when the flag flips,
     * every button's enabled value and focus modifier are recomposed together.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Outras opções para continuar", style = MaterialTheme.typography.titleMedium)
            // The count line appears only when there are entries, so three entries show "3
            // servidor(es)…" and an empty list shows nothing; activeAlternatives gets no such
            // count.
            if (available.isNotEmpty()) {
                Text(
                    "${available.size} servidor(es) disponível(is) para testar.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Alternative rows always come before available rows, and an empty list adds no rows.
            activeAlternatives.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label joins two keys read through item.text with a middle dot.
                    // weight(1f) gives the label the leftover width so the button keeps its
                    // natural size.
                    Text(
                        item.text("server_name") + " · " + item.text("username"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Each onClick lambda captures its own row's item, so a button always acts on
                    // the entry beside it.
                    Button(
                        onClick = {
                            perform(scope, busy, status) { loginWithProfile(container, item, onSessionReady) }
                        },
                        modifier = Modifier.appFocusTarget(!busy.value),
                        enabled = !busy.value,
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                    ) {
                        // The icon is decorative, with a null contentDescription, because the
                        // button text already names the action.
                        Icon(
                            Icons.Rounded.VpnKey,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("Entrar (grátis)", maxLines = 1)
                    }
                }
            }
            // These rows are labelled from the "name" key, not the server_name and username pair
            // the alternative rows use.
            available.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val name = item.text("name")
                    Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // Unlike the alternative rows, this call also receives status, so
                    // trialAndLogin can write to the same status line the caller shows.
                    Button(
                        onClick = {
                            perform(scope, busy, status) { trialAndLogin(client, item, container, onSessionReady, status) }
                        },
                        modifier = Modifier.appFocusTarget(!busy.value),
                        enabled = !busy.value,
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                    ) {
                        Icon(
                            Icons.Rounded.VpnKey,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("Começar", maxLines = 1)
                    }
                }
            }
            // The footer is always shown, even when both lists are empty and no rows appear.
            Text("Teste opcional · validade definida pelo servidor.", style = MaterialTheme.typography.labelSmall)
        }
    }
}
