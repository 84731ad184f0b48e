package com.belbenix.multiplayer.ui.components

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Current and new parental PIN, digits only as in the unlock prompt; sent when both have 4 or more. */
@Composable
internal fun ChangeParentalPinForm(busy: Boolean, onSubmit: (current: String, next: String) -> Unit) {
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    listOf("PIN atual" to current, "Novo PIN" to next).forEach { (label, pin) ->
        OutlinedTextField(
            value = pin.value,
            onValueChange = { pin.value = it.filter(Char::isDigit).take(8) },
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth().appTextInput(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, showKeyboardOnFocus = false),
            singleLine = true,
            interactionSource = rememberExplicitKeyboardInteraction(),
        )
    }
    val canSubmit = !busy && current.value.length >= 4 && next.value.length >= 4
    Button(onClick = { onSubmit(current.value, next.value) }, enabled = canSubmit, modifier = Modifier.appFocusTarget(canSubmit)) {
        Text("Alterar PIN")
    }
}

/** One trial server: its name and the action button, which uses the linked profile or asks for the trial. */
@Composable
internal fun TrialRow(
    canUse: Boolean,
    scope: CoroutineScope,
    user: JsonObject?,
    client: PanelClientRepository,
    server: JsonObject,
    container: AppContainer,
    onSessionReady: () -> Unit,
    section: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    action: String,
) {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(server.text("name"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // A blank action is the trial in use, shown as SessionRowContent shows the current profile.
        if (action.isBlank()) {
            Text("\u25cf Em uso", color = Color(0xFF68DFB1), style = MaterialTheme.typography.labelLarge)
        } else {
            Button(
                onClick = {
                    perform(scope, busy, status) {
                        if (user != null) loginWithProfile(container, user, onSessionReady)
                        else trialAndLogin(client, server, container, onSessionReady, status)
                        // A status left by trialAndLogin (no profile yet) keeps the panel open to show it.
                        if (status.value.isBlank()) section.value = ""
                    }
                },
                enabled = canUse,
                modifier = Modifier.appFocusTarget(canUse),
            ) { Text(action) }
        }
    }
}

/**
 * Sends the report to the panel. As the section's other actions do, it leaves the section open with
 * the outcome, here the protocol the panel gave, in its status line.
 */
@Suppress("UNUSED_PARAMETER")
internal fun submitContentReportAction(
    client: PanelClientRepository,
    values: Map<String, String>,
    context: Context,
    section: MutableState<String>,
    status: MutableState<String>,
): suspend () -> Unit = {
    status.value = "Chamado enviado. Protocolo: ${client.report(values)}"
}

/** Payment of each linked server (or the panel's own) for renewing from the access screen. */
@Composable
internal fun ExpiredRenewalDialog(screen: Configuration, profiles: List<JsonObject>, data: JsonObject, expiredRenewal: MutableState<Boolean>) {
    Surface(
        modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(.92f).heightIn(max = (screen.screenHeightDp - 24).coerceAtLeast(180).dp),
        shape = RoundedCornerShape(24.dp),
        color = Color(0xFF142439),
        contentColor = Color.White,
    ) {
        Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Renovar", style = MaterialTheme.typography.headlineSmall)
            if (profiles.isEmpty()) PaymentView(obj(data, "payment"))
            profiles.forEach { linked -> Text(text(linked, "server_name"), style = MaterialTheme.typography.titleLarge); PaymentView(obj(linked, "payment")); HorizontalDivider() }
            TextButton(onClick = { expiredRenewal.value = false }, modifier = Modifier.appFocusTarget(true)) { Text("Fechar") }
        }
    }
}
