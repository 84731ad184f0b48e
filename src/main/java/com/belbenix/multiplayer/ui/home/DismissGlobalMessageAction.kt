/*
 * Exposes the view model's global-message dismissal as a plain no-argument callback.
 */
package com.belbenix.multiplayer.ui.home

class DismissGlobalMessageAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissGlobalMessage()
    }
}
