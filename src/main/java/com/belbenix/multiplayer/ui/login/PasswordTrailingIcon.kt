/*
 * Renders the password field's show/hide toggle; the caller owns the visible flag, and the icon
 * and its label name the next action.
 */
package com.belbenix.multiplayer.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The password field's show/hide toggle. */
@Composable
fun PasswordTrailingIcon(visible: Boolean, onVisibilityChange: (Boolean) -> Unit) {
    // No state is kept here: the negated flag is handed back, and the icon changes only after the
    // caller stores it.
    IconButton(onClick = { onVisibilityChange(!visible) }) {
        Icon(
            if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (visible) "Ocultar senha" else "Mostrar senha"
        )
    }
}
