package com.belbenix.multiplayer.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.theme.brandWhite

@Composable
private fun PlayerControlButton(
    onClick: () -> Unit,
    label: String,
    icon: ImageVector? = null,
    requester: FocusRequester? = null,
    prominent: Boolean = false,
    active: Boolean = false,
    compact: Boolean = false,
) {
    // Set only by onFocusChanged, so the button redraws when focus moves.
    var isFocused by remember { mutableStateOf(false) }
    // Remembered so the same interaction source survives recompositions.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(14.dp)
    // Highlighted when focused or marked active; prominent buttons get the full primary colour.
    val highlighted = isFocused || active
    val bg = if (prominent && highlighted) {
        MaterialTheme.colorScheme.primary
    } else if (highlighted) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
    } else {
        Color.Transparent
    }
    // A compact prominent button gets 30.dp; a non-compact plain one gets 26.dp.
    val iconSize = if (compact && prominent) 30.dp else if (compact) 24.dp else if (prominent) 34.dp else 26.dp

    // onFocusChanged reports focus only from the focus targets after it in the chain, so it has to
    // stay ahead of appFocusTarget and clickable. The ripple is switched off, so the background
    // and border are the only focus and press feedback. The border sits inside the clip and uses
    // the same shape.
    Column(
        modifier = Modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .clip(shape)
            .background(bg)
            .border(if (isFocused) 2.dp else 0.dp, if (isFocused) brandWhite else Color.Transparent, shape)
            .onFocusChanged { isFocused = it.isFocused }
            .appFocusTarget()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 4.dp else 8.dp),
      verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) {
            // The icon reuses the label as its content description for accessibility.
            Icon(icon, contentDescription = label, modifier = Modifier.size(iconSize), tint = brandWhite)
        }
        Text(
            label,
            style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
            color = brandWhite,
            modifier = Modifier.padding(top = if (compact) 1.dp else 2.dp)
        )
    }
}
