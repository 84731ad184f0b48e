/*
 * Opens the given drawer and suspends until it finishes, so invoke needs a coroutine.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.material3.DrawerState

private class SeriesScreenOpenDrawer(
    private val drawerState: DrawerState,
) {
    suspend operator fun invoke() {
        drawerState.open()
    }
}
