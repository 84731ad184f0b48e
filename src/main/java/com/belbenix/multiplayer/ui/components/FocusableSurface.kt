/*
 * Draws a clickable, focusable box whose scale, background, border and content color follow its
 * pressed, focused and selected state. While it is in composition, it registers a FocusRequester
 * for its focus area with the zones from LocalAppFocusZones. Focus visuals and focus reporting
 * apply only when remoteFocusEnabled() is true; in that case a click first requests focus for the
 * same requester, then runs onClick. The content draws with LocalContentColor set to readableOn of
 * the final background.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.ui.theme.backgroundGraphite
import com.belbenix.multiplayer.ui.theme.cardDark
import com.belbenix.multiplayer.ui.theme.readableFocusBackground
import com.belbenix.multiplayer.ui.theme.readableOn

@Composable
fun FocusableSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    focusArea: AppFocusArea = AppFocusArea.Body,
    onFocused: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
    cornerRadius: Dp = 16.dp,
    shape: Shape = RoundedCornerShape(cornerRadius),
    contentPadding: Dp = 10.dp,
    containerColor: Color = Color.Unspecified,
    content: @Composable () -> Unit
) {
    // Holds the raw focus state from onFocusChanged; the highlight also needs remote focus
    // enabled, via showFocus.
    var focused by remember { mutableStateOf(false) }
    val remoteFocusEnabled = remoteFocusEnabled()
    val showFocus = focused && remoteFocusEnabled
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val zones = LocalAppFocusZones.current
    val ownRequester = remember { FocusRequester() }
    // A requester from the caller takes precedence, so outside code and the zones share one
    // handle; otherwise the remembered one keeps the same identity across recompositions.
    val target = focusRequester ?: ownRequester

    // If the zones, requester or area changes, the old pair is unregistered before the new one
    // registers, so the zones never keep a stale entry.
    DisposableEffect(zones, target, focusArea) {
        zones.register(focusArea, target)
        onDispose { zones.unregister(focusArea, target) }
    }

    // Press outranks focus: a focused surface that is being pressed animates to 0.98, not 1.025.
    val scale by animateFloatAsState(
        targetValue = when {
            pressed -> 0.98f
            showFocus -> 1.025f
            else -> 1f
        },
        label = "focus"
    )
    val actualContainerColor = if (containerColor != Color.Unspecified) {
        containerColor
    } else {
        cardDark
    }
    // Branch order matters: the pressed and focus tints apply only with the default container. For
    // example, a surface with containerColor set shows that color even while pressed. With the
    // default, the primary tint is applied at 0.65 when pressed and 0.38 when focused.
    val background = when {
        pressed && containerColor == Color.Unspecified ->
            readableFocusBackground(actualContainerColor, MaterialTheme.colorScheme.primary, 0.65f)

        showFocus && containerColor == Color.Unspecified ->
            readableFocusBackground(actualContainerColor, MaterialTheme.colorScheme.primary, 0.38f)

        containerColor != Color.Unspecified -> containerColor
        selected -> cardDark.copy(alpha = 0.90f)
        else -> backgroundGraphite.copy(alpha = 0.55f)
    }
    // The text color and the focused border both come from this color, so they stay readable on
    // whichever background the branches above selected.
    val contentColor = readableOn(background)
    val borderWidth = when {
        showFocus -> 3.dp
        selected -> 2.dp
        else -> 0.dp
    }
    val borderColor = when {
        showFocus -> contentColor
        selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.65f)
        else -> Color.Transparent
    }

    // Scaling comes first, so it covers the border too. Clipping comes before the background, so
    // the fill follows the shape. Padding comes last, so it insets only the content while the
    // click and focus area covers the whole box.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .focusRequester(target)
            .focusProperties { canFocus = true }
            .clip(shape)
            .background(background)
            .border(
                width = borderWidth,
                color = borderColor,
                shape = shape
            )
            .onFocusChanged {
                // Loss of focus is always recorded, but the zones and onFocused hear only of gains
                // made while remote focus is enabled.
                focused = it.isFocused
                if (it.isFocused && remoteFocusEnabled) {
                    zones.focused(focusArea, target)
                    onFocused?.invoke()
                }
            }
            .clickable(interactionSource = interactionSource, indication = null, onClick = {
                if (remoteFocusEnabled) target.requestFocus()
                onClick()
            })
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}
