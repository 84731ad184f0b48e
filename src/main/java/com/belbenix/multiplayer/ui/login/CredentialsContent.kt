/*
 * Renders the login credentials form inside a caller's column: a header with logo and name, an
 * optional revoked-access notice, username and password fields, a remember-me checkbox, an error
 * line and a submit button. Each input reads its value from LoginUiState and sends edits to
 * LoginViewModel, so the view model owns form state and this composable only draws it. The busy
 * flag disables the fields and button and swaps the button label for a spinner.
 */
package com.belbenix.multiplayer.ui.login

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.appTextInput
import com.belbenix.multiplayer.ui.components.AppLogo

import kotlinx.serialization.json.JsonObject

/**
 * As a ColumnScope extension it must be called inside a Column, which stacks the header and the
 * controls below it. The caller owns both interaction sources, so their interaction state outlives
 * this function.
 */
@Composable
internal fun ColumnScope.CredentialsContent(
    state: LoginUiState,
    viewModel: LoginViewModel,
    onLoginSuccess: () -> Unit,
    onBack: (() -> Unit)?,
    usernameInteraction: MutableInteractionSource,
    passwordInteraction: MutableInteractionSource,
    busy: Boolean,
    error: String?,
    accountState: JsonObject?,
    branding: JsonObject?,
    name: String
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A null branding, a missing logo_url or a blank value all fall back to the panel config's
        // logo URL.
        AppLogo(
            branding?.text("logo_url")
                ?.takeIf { it.isNotBlank() } ?: state.panelConfig.branding.logoUrl,
            Modifier
                .height(40.dp)
                .widthIn(max = 180.dp)
        )
        // A blank name, including one made only of spaces, shows "MultiPlayer" instead.
        Text(name.ifBlank { "MultiPlayer" }, style = MaterialTheme.typography.headlineSmall)
        // A non-null onBack selects the add-account subtitle, so the same form also serves for
        // adding a further account.
        Text(
            if (onBack != null) "Adicionar uma conta" else "Seu entretenimento começa aqui",
            color = Color(0xFFBAC8DC),
            style = MaterialTheme.typography.bodyLarge
        )
    }
    // A null accountState makes the comparison false, so the notice shows only when access_state
    // is exactly "revoked".
    if (accountState?.text("access_state") == "revoked")
        Text(
            "Seu acesso anterior foi removido. Escolha um novo acesso ou solicite um teste.",
            style = MaterialTheme.typography.bodyMedium
        )
    // showKeyboardOnFocus = false stops the soft keyboard from opening merely because focus lands
    // here. usernameError only flags the field; its message is not drawn.
    OutlinedTextField(
        state.username,
        { value -> viewModel.updateUsername(value) },
        Modifier
            .fillMaxWidth()
            .appTextInput(!busy),
        enabled = !busy,
        label = { Text("Login") },
        isError = state.usernameError != null,
        keyboardOptions = KeyboardOptions(showKeyboardOnFocus = false),
        singleLine = true,
        interactionSource = usernameInteraction,
        shape = RoundedCornerShape(12.dp)
    )
    // The trailing icon toggles passwordVisible in the view model, and that flag picks between
    // plain text and password masking.
    OutlinedTextField(
        state.password,
        { value -> viewModel.updatePassword(value) },
        Modifier
            .fillMaxWidth()
            .appTextInput(!busy),
        enabled = !busy,
        label = { Text("Senha") },
        trailingIcon = {
            PasswordTrailingIcon(
                state.passwordVisible,
                onVisibilityChange = { visible -> viewModel.setPasswordVisible(visible) }
            )
        },
        isError = state.passwordError != null,
        visualTransformation = if (state.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            showKeyboardOnFocus = false
        ),
        singleLine = true,
        interactionSource = passwordInteraction,
        shape = RoundedCornerShape(12.dp)
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            state.rememberMe,
            { value -> viewModel.setRememberMe(value) },
            Modifier.appFocusTarget(true)
        )
        Text("Manter conectado")
    }
    // Nothing is drawn when error is null.
    error?.let { text ->
        Text(
            text,
            color = Color(0xFFFFB4AB)
        )
    }
    // The success callback is passed to the view model, which decides when to invoke it.
    Button(
        onClick = { viewModel.login(onLoginSuccess) },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .appFocusTarget(!busy),
        enabled = !busy,
        shape = RoundedCornerShape(12.dp)
    ) {
        if (busy)
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color(0xFF0C1016),
                strokeWidth = 2.dp,
                trackColor = Color.Transparent
            )
        else
            Text("Entrar")
    }
    // A full-width bar shows under the button while busy, in addition to the button's own spinner.
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
}
