/*
 * Shows the home quick-actions control, which opens settings when clicked.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.Composable

class HomeSettingsContent(
    private val onOpenSettings: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        HomeQuickActions(onClick = onOpenSettings)
    }
}
