/*
 * Renders the scrollable body of the connected panel screen and picks its content from the string
 * held in sectionState. Server actions (acknowledging messages, changing the PIN, reporting
 * content, linking the device, syncing) go through perform together with busyState and
 * statusState. That lets the progress bar and status line at the bottom reflect whichever action
 * ran last. Most buttons only write a new section name into sectionState. The empty name selects
 * the recordings view, which the close button at the end returns to.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Body of the connected panel shell: branding, section title and the content of the selected section. */
@Composable
internal fun PanelConnectedShellContent(
    compact: Boolean, data: JsonObject, accent: Color, signedIn: Boolean,
    scope: CoroutineScope, client: PanelClientRepository, profiles: List<JsonObject>,
    container: AppContainer, context: Context, inbox: List<JsonObject>,
    support: JsonObject, supportUrl: String, sectionState: MutableState<String>,
    clipboard: ClipboardManager, accountState: State<AccountInfo?>,
    statusState: MutableState<String>, connectionErrorState: State<String>,
    codeState: MutableState<String>, busyState: MutableState<Boolean>,
    onSessionReady: () -> Unit, recordingPlaybackState: MutableState<() -> Unit>,
    reportContextState: MutableState<ContentReportContext>, publicErrorState: State<String>,
    publicLoadedState: State<Boolean>,
) {
        // Padding and spacing follow compact: 12 dp and 6 dp in the compact layout, 20 dp and 12
        // dp otherwise. The scroll state keeps long sections, such as many linked profiles,
        // reachable.
        Column(Modifier.padding(if (compact) 12.dp else 20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 12.dp)) {
            // The app name comes from the "branding" object of the panel data, with "MultiPlayer"
            // passed as the fallback argument. It is hidden on the device section, whose header
            // already shows the account.
            if (sectionState.value != "Aparelho") Text(text(obj(data, "branding"), "app_name", "MultiPlayer"), color = accent, style = MaterialTheme.typography.labelLarge)
            // Two section keys get friendlier titles ("Aparelho" becomes "Perfil e conta",
            // "Mensagens" becomes "Seus avisos"). Every other key is shown as is, so the empty
            // recordings key yields an empty title.
            Text(if (sectionState.value == "Aparelho") "Perfil e conta" else if (sectionState.value == "Mensagens") "Seus avisos" else sectionState.value, style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall)
            // A section name that matches no branch draws nothing here, leaving only the title and
            // the footer below.
            when (sectionState.value) {
                "Mensagens" -> {
                    if (inbox.isEmpty()) Text("Nenhuma mensagem pendente.")
                    // Each message receives the current busy flag, and its acknowledge callback
                    // runs acknowledgePriority for that same message through perform.
                    inbox.forEach { InboxMessage(it, busyState.value) { perform(scope, busyState, statusState) { acknowledgePriority(client, it) } } }
                }
                "Suporte" -> {
                    // The photo is drawn only when photo_url is non-blank, cropped into a 64 dp
                    // circle.
                    if (text(support, "photo_url").isNotBlank()) AsyncImage(model = text(support, "photo_url"), contentDescription = "Imagem do atendimento", modifier = Modifier.size(64.dp).align(Alignment.CenterHorizontally).clip(CircleShape), contentScale = ContentScale.Crop)
                    Text(text(support, "name", "Atendimento"), modifier = Modifier.align(Alignment.CenterHorizontally))
                    // Without a support URL, the fallback text uses the public error first. With
                    // no error it says the data is still loading until publicLoadedState turns
                    // true, and after that it says the panel sent no support contact.
                    if (supportUrl.isNotBlank()) {
                        // On a television device the URL is also shown as a QR code to scan with a
                        // phone; the open button below is still drawn.
                        if (isTelevisionDevice()) { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LocalQrCode(supportUrl) }; Text("Na TV, escaneie com a câmera do celular.", modifier = Modifier.align(Alignment.CenterHorizontally)) }
                        // runCatching swallows failures from startActivity, such as no app able to
                        // handle the URL, so the tap then does nothing instead of crashing.
                        Text(text(support, "whatsapp")); Button(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl))) } }, modifier = Modifier.appFocusTarget(true)) { openSupportLabel() }
                    } else { Text(publicErrorState.value.ifBlank { if (!publicLoadedState.value) "Carregando atendimento do painel…" else "Atendimento não informado pelo painel conectado." }) }
                }
                "Renovar" -> {
                    // Without linked servers only the top-level payment is shown;
                    // otherwise each linked server shows its own payment.
                    if (profiles.isEmpty()) PaymentView(obj(data, "payment"))
                    // Each linked server gets its own heading, its payment object and a divider.
                    profiles.forEach { linked -> Text(text(linked, "server_name"), style = MaterialTheme.typography.titleLarge); PaymentView(obj(linked, "payment")); HorizontalDivider() }
                }
                "Controle parental" -> {
                    Text("PIN inicial: 0000, se não tiver sido alterado.")
                    // The form hands over the current and new PIN; changePin also receives
                    // statusState so it can report its own outcome while perform manages the busy
                    // flag.
                    ChangeParentalPinForm(busyState.value) { current, next -> perform(scope, busyState, statusState) { changePin(client, current, next, statusState) } }
                    // Re-locking is purely local through AdultContentGuard, so it skips perform
                    // and sets the status message directly.
                    Button(
                        onClick = {
                            AdultContentGuard.lock()
                            statusState.value = "Proteção reativada. O próximo conteúdo adulto solicitará o PIN."
                        },
                        modifier = Modifier.appFocusTarget(true),
                    ) { protectionLabel() }
                }
                "Relatar conteúdo" -> ContentReportForm(reportContextState.value, busyState.value) { values ->
                    perform(scope, busyState, statusState, submitContentReportAction(client, values, context, sectionState, statusState))
                }
                "Aparelho" -> {
                    // Compact layout: account and device code side by side.
                    if (compact) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the username column all remaining width, so the device
                        // code column keeps its natural width at the end of the row.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // When no account is loaded, orEmpty copies an empty string rather
                            // than failing.
                            TextButton(onClick = { clipboard.setText(AnnotatedString(accountState.value?.username.orEmpty())); statusState.value = "Usuário copiado." }, modifier = Modifier.appFocusTarget(true), contentPadding = PaddingValues(0.dp)) { PanelConnectedShellUsername(accountState).run { invoke() } }
                            // The device label is the manufacturer and model reported by the Build
                            // constants.
                            Text("${Build.MANUFACTURER} ${Build.MODEL}", color = Color(0xFFB4C4D9), style = MaterialTheme.typography.labelSmall)
                        }
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                            Text("Código do aparelho", color = Color(0xFFB4C4D9), style = MaterialTheme.typography.labelSmall)
                            // Copying client.deviceId lets the user pass it to support, as the
                            // hint for signed-out users suggests.
                            TextButton(onClick = { clipboard.setText(AnnotatedString(client.deviceId)); statusState.value = "Código copiado." }, modifier = Modifier.appFocusTarget(true), contentPadding = PaddingValues(horizontal = 4.dp)) { PanelConnectedShellDeviceId(client).run { invoke() } }
                        }
                    } else {
                        // The wide layout puts the account header card beside the username and
                        // device text, with the device code in its own card below.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Surface(shape = RoundedCornerShape(16.dp), color = accent.copy(alpha = .18f)) { accountHeader(compact, accent, accountState) }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                // Unlike the compact layout, this username copy button appears
                                // only when signed in.
                                if (signedIn) TextButton(onClick = { clipboard.setText(AnnotatedString(accountState.value?.username.orEmpty())); statusState.value = "Usuário copiado." }, modifier = Modifier.appFocusTarget(true), contentPadding = PaddingValues(0.dp)) { PanelConnectedShellUsername(accountState).run { invoke() } }
                                Text("${Build.MANUFACTURER} ${Build.MODEL}", color = Color(0xFFB4C4D9), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF1B2B40)) {
                            // DeviceCodeSection gets the clipboard and statusState, so it handles
                            // copying and its confirmation message itself.
                            DeviceCodeSection(clipboard, client, statusState, accent)
                        }
                    }
                    if (!signedIn) Text("Toque no código para copiar e informar ao atendimento.")
                    // The support shortcut is always shown; the trial and parental control
                    // shortcuts only appear when signed in.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { sectionState.value = "Suporte" }, modifier = Modifier.appFocusTarget(true)) { supportLabel() }
                        if (signedIn) OutlinedButton(onClick = { sectionState.value = "Teste gratuito" }, modifier = Modifier.appFocusTarget(true)) { trialLabel() }
                        if (signedIn) OutlinedButton(onClick = { sectionState.value = "Controle parental" }, modifier = Modifier.appFocusTarget(true)) { Text("Controle parental") }
                    }
                    // The connection error is shown in both signed-in and signed-out states.
                    if (connectionErrorState.value.isNotBlank()) Text(connectionErrorState.value, color = Color(0xFFFFB4AB))
                    if (!signedIn) {
                        // Input is cut to 12 characters and uppercased, so pasting
                        // "abc123def456xyz" stores "ABC123DEF456". The keyboard is not raised on
                        // focus but through the explicit interaction source.
                        OutlinedTextField(
                            value = codeState.value,
                            onValueChange = { codeState.value = it.take(12).uppercase() },
                            label = { codeFieldLabel() },
                            modifier = Modifier.fillMaxWidth().appTextInput(),
                            singleLine = true,
                            interactionSource = rememberExplicitKeyboardInteraction(),
                            keyboardOptions = KeyboardOptions(showKeyboardOnFocus = false),
                        )
                        // Linking needs exactly 12 characters and no running action. Since input
                        // is capped at 12, only a full code enables it; with 11 characters the
                        // button stays disabled and unfocusable.
                        val canLink = !busyState.value && codeState.value.length == 12
                        // linkDevice receives codeState and statusState directly, so it can read
                        // the code and post its own messages.
                        Button(onClick = { perform(scope, busyState, statusState) { client.linkDevice(codeState, statusState) } }, modifier = Modifier.appFocusTarget(canLink), enabled = canLink) { connectLabel() }
                    }
                    // A row counts as current only when both its username and its dns match the
                    // active session. With no account loaded the username comparison is against
                    // null and never matches.
                    profiles.forEach { linked ->
                        val isCurrentAccount = text(linked, "username") == accountState.value?.username && text(linked, "dns").trimEnd(*charArrayOf()) == container.panelRepository.activeDns.trimEnd(*charArrayOf())
                        // The current session is tinted with the accent colour; the other rows use
                        // a fixed dark background.
                        Surface(shape = RoundedCornerShape(12.dp), color = if (isCurrentAccount) accent.copy(alpha = .1f) else Color(0xFF192638), contentColor = Color.White) {
                            // SessionRowContent returns a function that is invoked at once to draw
                            // the row. It receives the shared busy, section and status states, so
                            // switching sessions can change them here.
                            SessionRowContent(
                                current = isCurrentAccount,
                                profile = linked,
                                scope = scope,
                                container = container,
                                onSessionReady = onSessionReady,
                                busy = busyState,
                                section = sectionState,
                                status = statusState,
                            )()
                        }
                    }
                    // The refresh button runs syncSession through perform and is disabled and
                    // unfocusable while another action is busy.
                    OutlinedButton(onClick = { perform(scope, busyState, statusState) { syncSession(client, statusState) } }, modifier = Modifier.appFocusTarget(!busyState.value), enabled = !busyState.value) { refreshLabel() }
                }
                "" -> RecordingSection(container.playerManager) { sectionState.value = ""; recordingPlaybackState.value() }
            }
            // The progress bar is shown only while busyState is true, which perform drives for
            // every server action above.
            if (busyState.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The status line shows whatever message the last action or copy left in statusState.
            if (statusState.value.isNotBlank()) Text(statusState.value)
            // Closing resets the section to the empty name, which selects the recordings branch
            // rather than hiding the panel.
            TextButton(onClick = { sectionState.value = "" }, modifier = Modifier.appFocusTarget(true)) { closeSectionLabel() }
        }
}
