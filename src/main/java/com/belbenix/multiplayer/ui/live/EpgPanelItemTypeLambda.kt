/*
 * Gives every index a null content type, after reading the item at that index and discarding it.
 */
package com.belbenix.multiplayer.ui.live

// androidx.compose.foundation.lazy.itemsIndexed(items, key, contentType, itemContent)
internal class EpgPanelItemTypeLambda(
  private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = null.also {
    items.get(index)
  }
}
