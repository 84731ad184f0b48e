/*
 * Callback forwarding each invocation to LiveViewModel.toggleCategoriesDrawer.
 */
package com.belbenix.multiplayer.ui.live

internal class ToggleCategoriesDrawerAction(
  private val viewModel: LiveViewModel,
) : Function0<kotlin.Unit> {
  override fun invoke() {
    viewModel.toggleCategoriesDrawer()
  }
}
