/*
 * Refreshes the panel client and silently drops any exception the refresh throws.
 */
package com.belbenix.multiplayer.ui.navigation

import com.belbenix.multiplayer.core.di.AppContainer

suspend fun refreshPanelClient(container: AppContainer) {
    runCatching { container.panelClient.refresh() }
}
