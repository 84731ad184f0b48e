/*
 * Closes the given drawer; the call suspends until DrawerState.close returns.
 */
package com.belbenix.multiplayer.ui.live

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
  drawerState.close()
}
