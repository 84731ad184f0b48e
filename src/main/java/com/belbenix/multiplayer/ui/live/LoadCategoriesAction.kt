/*
 * No-argument callback that asks the view model to load categories on each call.
 */
package com.belbenix.multiplayer.ui.live

internal class LoadCategoriesAction(
  private val viewModel: LiveViewModel,
) : Function0<kotlin.Unit> {
  override fun invoke() {
    viewModel.loadCategories()
  }
}
