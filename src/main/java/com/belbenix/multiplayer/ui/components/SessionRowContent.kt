/*
 * Renders one session row: the profile's server name and formatted expiry, then either an in-use
 * badge or a button that switches to this profile. Busy, section and status are shared mutable
 * state; the button reads busy to disable itself, and the click passes busy and status to perform
 * and section to selectAndLogin.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class SessionRowContent(
    private val current: Boolean,
    private val profile: JsonObject,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val onSessionReady: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val section: MutableState<String>,
    private val status: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val serverName = profile.text("server_name")
                Text(
                    text = serverName,
                    style = MaterialTheme.typography.titleMedium
                )
                // expires_at is a Unix timestamp in seconds
                val expiresAt = profile.text("expires_at").toLongOrNull()
                // The seconds value is multiplied by 1000 for Date's milliseconds, so 1700000000
                // becomes 1700000000000; a missing or non-numeric expires_at skips formatting and
                // shows the fallback text.
                val expiry = if (expiresAt != null) SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(
                    Date(expiresAt * 1000)
                ) ?: "Não informado" else "Não informado"
                Text(
                    text = "Vence: $expiry",
                    color = Color(0xFFB4C4D9),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The current session gets a static badge instead of a button, so it cannot be
            // reselected from its own row.
            if (current) {
                Text(
                    text = "\u25cf Em uso",
                    color = Color(0xFF68DFB1),
                    style = MaterialTheme.typography.labelLarge
                )
            } else {
                // The button is enabled only while nothing is busy and the profile's enabled flag,
                // read with true as its second argument, is true.
                val enabled = !busy.value && profile.flag("enabled", true)
                // The focus target uses the same condition as the button's enabled state.
                val focusModifier = Modifier.appFocusTarget(!busy.value && profile.flag("enabled", true))
                // The click lambda is rebuilt only when scope, container, profile or
                // onSessionReady change; busy, status and section are the state objects captured
                // at that point.
                val onClick = remember(scope, container, profile, onSessionReady) {
                    {
                        // Hands scope, busy and status to perform along with a block that logs in
                        // with this row's profile.
                        perform(
                            scope,
                            busy,
                            status,
                        ) {
                            container.selectAndLogin(
                                profile,
                                onSessionReady,
                                section
                            )
                        }
                    }
                }
                Button(
                    onClick = onClick,
                    modifier = focusModifier,
                    enabled = enabled,
                    content = { Text("Usar") }
                )
            }
        }
    }
}
