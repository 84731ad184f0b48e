/*
 * Provides shared input pieces for the dark screens: a themed outlined search field, a full-screen
 * gradient backdrop with a wallpaper, and a modifier for hardware-key handling. AppSearchField
 * turns off keyboard-on-focus, so the soft keyboard is requested only by a touch release
 * (rememberExplicitKeyboardInteraction) or an Enter-type key (appTextInput). appTextInput also
 * moves focus on up and down keys, then chains appFocusTarget. AppScreenBackground picks its
 * wallpaper from LocalPanelState or a cached preference.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.textSecondary
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object AppFieldDefaults {
    // Light text on the dark screens; the border takes the theme accent when focused.
    val colors: TextFieldColors
        @Composable get() = OutlinedTextFieldDefaults.colors(
            focusedTextColor = brandWhite,
            unfocusedTextColor = brandWhite,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = textSecondary.copy(alpha = 0.4f),
            cursorColor = MaterialTheme.colorScheme.primary,
        )
}

@Composable
fun AppSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null
) {
    val interactionSource = rememberExplicitKeyboardInteraction()
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder, color = textSecondary) },
        modifier = modifier.fillMaxWidth().appTextInput(),
        leadingIcon = leadingIcon,
        singleLine = true,
        keyboardOptions = KeyboardOptions(showKeyboardOnFocus = false),
        interactionSource = interactionSource,
        shape = RoundedCornerShape(12.dp),
        colors = AppFieldDefaults.colors
    )
}

@Composable
fun AppScreenBackground(modifier: Modifier = Modifier, wallpaper: String? = null, content: @Composable () -> Unit) {
    // The wallpaper comes from the explicit argument first, then the panel's branding
    // wallpaper_url, then the "wallpaper" entry in the panel_runtime preferences. It is drawn
    // under the content at alpha 0.46.
    Box(modifier = modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF161616), Color(0xFF080808), Color(0xFF0D0D0D)))), content = {
        val panel = LocalPanelState.current
        val context = LocalContext.current
        val prefs = context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
        val cached = prefs.getString("wallpaper", "").orEmpty()
        val fromPanel = ((panel?.get("branding") as? JsonObject)?.get("wallpaper_url") as? JsonPrimitive)?.content ?: cached
        AppWallpaper(wallpaper ?: fromPanel, alpha = 0.46f)
        content()
    })
}

@Composable
fun rememberExplicitKeyboardInteraction(): MutableInteractionSource {
    val keyboard = LocalSoftwareKeyboardController.current
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on both the source and the controller, so collection restarts if the keyboard
    // controller changes. Only Release opens the keyboard, so a press that ends in Cancel does
    // not.
    LaunchedEffect(interactionSource, keyboard) {
        interactionSource.interactions.collect { interaction ->
            if (interaction is PressInteraction.Release) keyboard?.show()
        }
    }
    return interactionSource
}

/**
 * composed gives each use site its own remembered press flag and its own local keyboard and focus
 * manager.
 */
fun Modifier.appTextInput(enabled: Boolean = true) = composed {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // A one-element array acts as a mutable flag that survives recomposition without triggering
    // it. It records whether the current Enter press began inside this field.
    val enterPressed = remember { booleanArrayOf(false) }
    this
        .onPreviewKeyEvent { event ->
            val enterKeys = listOf(Key.Enter, Key.DirectionCenter, Key.NumPadEnter)
            if (enabled && event.key in enterKeys) {
                // The keyboard only opens after a fresh press followed by an uncancelled release.
                if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) {
                    enterPressed[0] = true
                }
                if (event.type == KeyEventType.KeyUp) {
                    // If Enter is held, the first KeyDown (repeatCount 0) sets the flag and the
                    // repeats are skipped. The single KeyUp then shows the keyboard once. A KeyUp
                    // with no matching KeyDown, or a canceled one, shows nothing.
                    val shouldShow = enterPressed[0] && !event.nativeKeyEvent.isCanceled
                    enterPressed[0] = false
                    if (shouldShow) keyboard?.show()
                }
                // Every Enter-type event is consumed, including repeats. This keeps the field and
                // its parents from acting on it as well.
                true
            } else if (event.type == KeyEventType.KeyDown && event.key in listOf(Key.DirectionDown, Key.DirectionUp)) {
                // The keyboard is hidden before focus moves, so it does not stay open over the
                // next element.
                keyboard?.hide()
                focusManager.moveFocus(if (event.key == Key.DirectionDown) FocusDirection.Down else FocusDirection.Up)
                // Consuming the event keeps the text field from treating up and down as cursor
                // movement.
                true
            } else false
        }
        .appFocusTarget(enabled)
}
