/*
 * Renders the login screen, reading the view model's UI state and a panel object supplied through
 * composition locals. It derives a busy flag, a single error message, the app name and two feature
 * switches, then builds a credentials section and a device section as column-scoped lambdas. A
 * card holds both sections, side by side in landscape or stacked in a scrollable column in
 * portrait. User input goes back to the model through updateUsername, updatePassword and login.
 * Device actions go to panelActions through open and refresh.
 */
package com.belbenix.multiplayer.ui.login

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.AppWallpaper
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.LocalPanelState
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.rememberExplicitKeyboardInteraction

/**
 * When onBack is null, no back handler is registered and neither the "Trocar" nor the "Alterar
 * servidor" action is offered, so leaving depends on the host.
 */
@Composable
fun LoginScreen(model: LoginViewModel, onLoginSuccess: () -> Unit, onBack: (() -> Unit)? = null) {
    // collectAsState recomposes the screen on every new emission of uiState, so all values derived
    // below are recomputed from the latest state.
    val state by model.uiState.collectAsState()
    val context = LocalContext.current
    val panel = LocalPanelState.current
    val panelActions = LocalPanelActions.current
    // busy holds only while the submit is Loading; it disables the trial button and is passed on
    // so the credentials content can lock its inputs.
    val busy = state.submitState is UiState.Loading
    // Only one message is shown, chosen in order: submit error, then username error, then password
    // error; with both a submit error and a username error set, the submit error wins.
    val message = (state.submitState as? UiState.Error)?.message
        ?: state.usernameError
        ?: state.passwordError
    // panel may be null, in which case branding and every value read from it fall back to
    // state.panelConfig.
    val branding = panel?.obj("branding")
    // A blank app_name is treated like a missing one, so "  " still falls back to the configured
    // branding name.
    val appName = branding?.text("app_name")?.takeIf { it.isNotBlank() } ?: state.panelConfig.branding.appName
    val loginFeatures = panel?.obj("customization")?.obj("features")
    // The trial button needs two things: the trial_button flag (defaulting to true when there is
    // no features object) and a non-empty trials list; a null panel yields a null list, so the
    // result is false.
    val trialsAvailable = (loginFeatures == null || loginFeatures.flag("trial_button", true)) && panel?.items("trials")?.isNotEmpty() == true
    // BackHandler intercepts system back only while this composable is in composition and onBack
    // is set.
    onBack?.let { BackHandler(onBack = it) }
    // Each remembered interaction source is handed to CredentialsContent for its matching field,
    // so the sources survive recomposition.
    val usernameFocus = rememberExplicitKeyboardInteraction()
    val passwordFocus = rememberExplicitKeyboardInteraction()
    val credentialsPanel: @Composable ColumnScope.() -> Unit = {
        val inputColors = TextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedIndicatorColor = Color(0xFF22C55E), unfocusedIndicatorColor = Color(0xFF64748B), cursorColor = Color(0xFF22C55E), focusedContainerColor = Color(0xFF1E293B), unfocusedContainerColor = Color(0xFF1E293B), focusedLabelColor = Color(0xFFCBD5F5), unfocusedLabelColor = Color(0xFF94A3B8))
        Text("Bem-vindo ao $appName", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 24.dp))
        OutlinedTextField( value = state.username, onValueChange = model::updateUsername, modifier = Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text("Usuário") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), colors = inputColors, interactionSource = usernameFocus )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField( value = state.password, onValueChange = model::updatePassword, modifier = Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text("Senha") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { model.login(onLoginSuccess) }), colors = inputColors, interactionSource = passwordFocus )
        if (message != null) {
            Spacer(Modifier.height(12.dp))
            Text(message, color = Color(0xFFEF4444))
        }
        Spacer(Modifier.height(16.dp))
        Button( onClick = { model.login(onLoginSuccess) }, modifier = Modifier.fillMaxWidth().height(50.dp).appFocusTarget(!busy), enabled = !busy ) { if (busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = Color.White) else Text("Entrar") }
        if (onBack != null) OutlinedButton( onClick = onBack, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).appFocusTarget(true) ) { Text("Alterar servidor") }
    }
    // The fuller panel (logo, add-account subtitle, revoked notice, password toggle, remember-me) is the one drawn.
    val credentialsContent: @Composable ColumnScope.() -> Unit = {
        CredentialsContent(state, model, onLoginSuccess, onBack, usernameFocus, passwordFocus, busy, message, panel, branding, appName)
    }
    // Like the trial flag, support defaults to shown when no features object exists, but unlike
    // trials it needs no extra list.
    val supportAvailable = loginFeatures == null || loginFeatures.flag("support", true)
    // Device section: optional trial shortcut, the formatted device code, panel navigation, sync,
    // optional server switch and closing the app.
    val devicePanel: @Composable ColumnScope.() -> Unit = {
        if (trialsAvailable) Button( onClick = { panelActions.open("Teste gratuito") }, modifier = Modifier.fillMaxWidth().height(48.dp).appFocusTarget(!busy), enabled = !busy ) { Text("Teste rápido") }
        Text("Código do aparelho", color = Color(0xFFBAC8DC), style = MaterialTheme.typography.labelLarge)
        Text(panelActions.deviceId.chunked(4).joinToString(" "), style = MaterialTheme.typography.headlineSmall)
        Text("Informe os 12 caracteres ao atendimento para liberar seu acesso.", style = MaterialTheme.typography.bodyMedium)
        OutlinedButton( onClick = { panelActions.open("Aparelho") }, modifier = Modifier.fillMaxWidth().appFocusTarget(true) ) { Text("Ver cadastro do aparelho") }
        Row( modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top ) {
            if (supportAvailable) TextButton( onClick = { panelActions.open("Suporte") }, modifier = Modifier.appFocusTarget(true) ) { Text("Suporte") }
            // refresh is passed as the click handler directly rather than wrapped, so it runs
            // unchanged on tap.
            TextButton( onClick = panelActions.refresh, modifier = Modifier.appFocusTarget(true) ) { Text("Sincronizar") }
            // Reuses the same onBack callback as the system back handler, so both paths leave the
            // screen the same way.
            if (onBack != null) TextButton( onClick = onBack, modifier = Modifier.appFocusTarget(true) ) { Text("Trocar") }
        }
        TextButton( onClick = { (context as? Activity)?.finish() }, modifier = Modifier.appFocusTarget(true) ) { Text("Fechar app") }
    }
    // BoxWithConstraints exposes maxWidth and maxHeight, which the layout choice and height cap
    // below depend on.
    BoxWithConstraints( modifier = Modifier.fillMaxSize().background(Color(0xFF080F1B)), contentAlignment = Alignment.Center ) {
        // Orientation is inferred from the available space, not the device setting; equal width
        // and height count as portrait.
        val landscape = maxWidth > maxHeight
        // Subtracting 32dp matches the 16dp padding on each side of the card, so the card never
        // exceeds the visible height.
        val cardMaxHeight = maxHeight - 32.dp
        // A blank wallpaper_url falls back to the configured wallpaper, the same rule as for the
        // app name.
        AppWallpaper( branding?.text("wallpaper_url")?.takeIf { it.isNotBlank() } ?: state.panelConfig.branding.wallpaperUrl )
        // Drawn after the wallpaper, this translucent dark layer sits on top of it and dims it
        // behind the card.
        Box(Modifier.fillMaxSize().background(Color(0xB8080F1B)))
        // The card's width is capped at 1040dp in landscape and 600dp in portrait; narrower
        // screens fill the width minus padding.
        Surface( modifier = Modifier.padding(16.dp).widthIn(max = if (landscape) 1040.dp else 600.dp).fillMaxWidth().heightIn(max = cardMaxHeight), shape = RoundedCornerShape(24.dp), color = Color(0xF2101B2B), contentColor = Color.White, tonalElevation = 4.dp ) {
            // Landscape splits the card into three equal-weight columns (tagline, credentials,
            // device); portrait stacks tagline, credentials and device section in one column, made
            // scrollable because the card's height is capped.
            if (landscape) Row( Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(28.dp) ) { Column( Modifier.weight(1f).padding(end = 12.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally ) { Text( "ENTRETENIMENTO CERTO, NA HORA CERTA.", style = MaterialTheme.typography.labelLarge, color = Color(0xFFFF6541), textAlign = TextAlign.Center ); Text( "Conecte seu aparelho a um servidor autorizado para acessar Live, Filmes e Séries.", style = MaterialTheme.typography.bodyLarge, color = Color(0xFFFFFFFF), textAlign = TextAlign.Center ) }; Column( Modifier.weight(1f).padding(horizontal = 16.dp) ) { credentialsContent() }; Column( Modifier.weight(1f).padding(start = 12.dp) ) { devicePanel() } } else Column( Modifier.verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally ) { Text("ENTRETENIMENTO CERTO, NA HORA CERTA.", style = MaterialTheme.typography.labelLarge, color = Color(0xFFFF6541), textAlign = TextAlign.Center); Spacer(Modifier.height(16.dp)); credentialsContent(); Spacer(Modifier.height(12.dp)); devicePanel() }
        }
    }
}
