/*
 * Opens the drawer, suspending until it finishes; call it from a coroutine.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.compose.material3.DrawerState

private suspend fun openMoviesDrawer(drawerState: DrawerState) {
    drawerState.open()
}
