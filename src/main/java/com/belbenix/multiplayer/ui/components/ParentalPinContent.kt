/*
 * Builds the parental PIN prompt as a composable lambda, so a caller can hand it on as content
 * while keeping both states. The caller owns parentalPin, which receives each edited value, and
 * parentalError, whose message it sets after checking the PIN.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun parentalPinContent(
    parentalPin: MutableState<String>,
    parentalError: MutableState<String>
): @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text("Digite seu PIN. Padrão: 0000.")
        // Input is filtered before it is stored, so pasting "12a34567890" stores "12345678", and
        // the field then redraws from parentalPin.
        OutlinedTextField(
            value = parentalPin.value,
            onValueChange = { value: String ->
                // Keep digits only, at most 8 of them
                parentalPin.value = value.filter(Char::isDigit).take(8)
            },
            modifier = Modifier.appTextInput(),
            label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                showKeyboardOnFocus = false
            ),
            singleLine = true,
            interactionSource = rememberExplicitKeyboardInteraction()
        )
        // A blank message hides this line, so setting parentalError to empty or only spaces
        // removes the error.
        if (parentalError.value.isNotBlank()) {
            Text(parentalError.value)
        }
    }
}
