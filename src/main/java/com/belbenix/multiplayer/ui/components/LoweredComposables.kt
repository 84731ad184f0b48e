package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The compiled call forms the lowered files write (explicit composer, $changed and $default, Dp
// and Color unboxed), each handing on to the real composable on the given composer. Bit i of
// default set means parameter i takes its declared default. A compiled composable lambda takes
// (Composer, Int), so it runs on that composer directly.

/**
 * FocusableSurface in its compiled call form, as EpgProgramRowContent and
 * RefreshingEpgProgramRowContent call it.
 */
@Suppress("UNCHECKED_CAST")
fun FocusableSurface(
    onClick: () -> Unit,
    modifier: Modifier?,
    selected: Boolean,
    focusArea: AppFocusArea?,
    onFocused: (() -> Unit)?,
    requester: FocusRequester?,
    shape: Shape?,
    padding: Float,
    containerColor: Long,
    content: Function2<Composer, Int, *>,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    fun given(index: Int) = default and (1 shl index) == 0
    val surface: @Composable () -> Unit = {
        FocusableSurface(
            onClick = onClick,
            modifier = if (given(1)) modifier!! else Modifier,
            selected = given(2) && selected,
            focusArea = if (given(3)) focusArea!! else AppFocusArea.Body,
            onFocused = if (given(4)) onFocused else null,
            focusRequester = if (given(5)) requester else null,
            shape = if (given(6)) shape!! else RoundedCornerShape(16.dp),
            contentPadding = if (given(7)) Dp(padding) else 10.dp,
            containerColor = if (given(8)) Color(containerColor.toULong()) else Color.Unspecified,
        ) { content(currentComposer, 0) }
    }
    (surface as (Composer, Int) -> Unit)(composer, 0)
}

/**
 * AppScreenBackground as LiveScreenContent calls it.
 */
@Suppress("UNCHECKED_CAST")
fun AppScreenBackground(
    modifier: Modifier?,
    wallpaper: String?,
    content: Function2<Composer, Int, Unit>,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    val background: @Composable () -> Unit = {
        AppScreenBackground(
            modifier = if (default and 0x1 == 0) modifier!! else Modifier,
            wallpaper = if (default and 0x2 == 0) wallpaper else null,
        ) { content(currentComposer, 0) }
    }
    (background as (Composer, Int) -> Unit)(composer, 0)
}
