package com.belbenix.multiplayer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belbenix.multiplayer.ui.theme.brandWhite

@Composable
fun AppDialog(
    onDismiss: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit
) {
    Dialog(onDismissRequest = onDismiss, properties = properties, content = content)
}

@Composable
fun AppBackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick = onBack, modifier = modifier.appFocusTarget(true)) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar", tint = brandWhite)
    }
}

/**
 * Asks whether to resume at positionMs or start over: onChoose(true) resumes, onChoose(false)
 * starts from the beginning.
 */
@Composable
fun ResumePlaybackDialog(title: String, positionMs: Long, onDismiss: () -> Unit, onChoose: (resume: Boolean) -> Unit) {
    val seconds = positionMs / 1000
    val position = if (seconds >= 3600) {
        "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    } else {
        "%02d:%02d".format(seconds / 60, seconds % 60)
    }
    StyledAppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onChoose(true) }, modifier = Modifier.appFocusTarget(autoFocus = true)) { Text("Continuar de $position") }
        },
        dismissButton = {
            TextButton(onClick = { onChoose(false) }, modifier = Modifier.appFocusTarget(true)) { Text("Começar do início") }
        },
        title = { Text("Continuar assistindo?") },
        text = { Text(title) },
    )
}
