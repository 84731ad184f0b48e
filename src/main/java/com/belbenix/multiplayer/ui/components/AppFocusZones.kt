package com.belbenix.multiplayer.ui.components

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager

enum class AppFocusArea { Header, Menu, Body }

/**
 * The focusable surfaces of one screen, by area, so that focus stuck at an edge can be handed to
 * another area. The last focused surface of an area is the one that gets focus back.
 */
class AppFocusZones {
    private val registered = mutableMapOf<AppFocusArea, MutableList<FocusRequester>>()
    private val lastFocused = mutableMapOf<AppFocusArea, FocusRequester>()

    fun register(area: AppFocusArea, requester: FocusRequester) {
        registered.getOrPut(area) { mutableListOf() }.add(requester)
    }

    fun unregister(area: AppFocusArea, requester: FocusRequester) {
        registered[area]?.remove(requester)
        if (lastFocused[area] == requester) lastFocused.remove(area)
    }

    fun focused(area: AppFocusArea, requester: FocusRequester) {
        lastFocused[area] = requester
    }

    fun header(): Boolean = focus(AppFocusArea.Header)

    fun menu(): Boolean = focus(AppFocusArea.Menu)

    fun body(): Boolean = focus(AppFocusArea.Body)

    // False when the area has no surface; requestFocus throws for one not yet attached.
    private fun focus(area: AppFocusArea): Boolean {
        val target = lastFocused[area] ?: registered[area]?.firstOrNull() ?: return false
        return runCatching { target.requestFocus() }.isSuccess
    }
}

/**
 * Takes part in remote focus only while enabled (so a busy button drops out of focus), and with
 * autoFocus takes focus once when it appears. Not composable itself: lowered code builds it
 * outside composition.
 */
fun Modifier.appFocusTarget(enabled: Boolean = true, autoFocus: Boolean = false): Modifier = composed {
    val requester = remember { FocusRequester() }
    if (autoFocus && enabled) {
        LaunchedEffect(requester) { runCatching { requester.requestFocus() } }
    }
    focusRequester(requester).focusProperties { canFocus = enabled }
}

@Composable
fun isTelevisionDevice(): Boolean {
    // If the service is unavailable, the cast yields null and the device is treated as not a TV.
    val manager = LocalContext.current.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return manager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * Default zone set, used wherever no AppFocusRoot provides one.
 */
val LocalAppFocusZones = staticCompositionLocalOf { AppFocusZones() }

// HYBRID MODE:
// - TV friendly: focus is always allowed.
// - Tablet/Mobile with keyboard: focus is allowed.
// - Tablet/Mobile in touch mode: focus is not enabled.
@Composable
fun remoteFocusEnabled(): Boolean {
    return isTelevisionDevice() || LocalInputModeManager.current.inputMode == InputMode.Keyboard
}

@Composable
fun AppFocusRoot(
    enabled: Boolean,
    hasHeader: Boolean,
    key: String = "",
    content: @Composable () -> Unit
) {
    // Keyed on key, so a new key gets a fresh zone set.
    val zones = remember(key) { AppFocusZones() }
    val focusManager = LocalFocusManager.current

    // Runs again on each key change and forces focus off whatever node held it before.
    LaunchedEffect(key) {
        focusManager.clearFocus(force = true)
    }

    CompositionLocalProvider(LocalAppFocusZones provides zones) {
        Box(
            Modifier
                .fillMaxSize()
                .onKeyEvent { event ->
                    if (!enabled || event.type != KeyEventType.KeyDown) return@onKeyEvent false

                    val direction = when (event.key) {
                        Key.DirectionDown -> FocusDirection.Down
                        Key.DirectionUp -> FocusDirection.Up
                        Key.DirectionLeft -> FocusDirection.Left
                        Key.DirectionRight -> FocusDirection.Right
                        Key.Tab -> if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
                        else -> return@onKeyEvent false
                    }

                    val moved = focusManager.moveFocus(direction)
                    if (moved) return@onKeyEvent true

                    // Focus could not move further: hand it over to another zone.
                    when (direction) {
                        // The result of this when is what the handler returns. Up tries the header
                        // only when hasHeader is set, and asks the menu only if that fails. Left
                        // and Right never leave the zone, and a failed hand-off lets the key pass
                        // on.
                        FocusDirection.Up -> (hasHeader && zones.header()) || zones.menu()
                        FocusDirection.Down, FocusDirection.Next -> zones.menu()
                        FocusDirection.Previous -> zones.header() || zones.body()
                        else -> false
                    }
                },
            contentAlignment = Alignment.TopStart
        ) { content() }
    }
}
