/*
 * Wraps the Material 3 AlertDialog in a fixed dark colour scheme with a 24dp rounded shape and a
 * 1dp outline, passing every other argument through unchanged.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Callers can override the colours and the shape, and a custom shape also reshapes the outline,
 * but the outline's width and colour stay fixed. A title, text or dismiss button left null is
 * passed on as null, and AlertDialog then shows no such slot.
 */
@Composable
fun StyledAppAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    containerColor: Color = Color(0xFF111D31),
    titleContentColor: Color = Color.White,
    textContentColor: Color = Color(0xFFB4C4D9),
    shape: Shape = RoundedCornerShape(24.dp),
) {
    // The 1dp border uses the same shape object as the dialog, so the outline follows its
    // rounded corners. It is added after the caller's modifier.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier.border(1.dp, Color(0xFF159CB9), shape),
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = shape,
        containerColor = containerColor,
        titleContentColor = titleContentColor,
        textContentColor = textContentColor,
    )
}
