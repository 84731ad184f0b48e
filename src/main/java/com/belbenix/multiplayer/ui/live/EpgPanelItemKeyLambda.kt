/*
 * Turns a key function over index and item into an index-only one by reading the item from the
 * list first.
 */
package com.belbenix.multiplayer.ui.live

// androidx.compose.foundation.lazy.itemsIndexed(items, key, contentType, itemContent)
internal class EpgPanelItemKeyLambda(
  private val key: Function2<Int, Any?, Any>,
  private val items: List<*>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key.invoke(index, items.get(index))
}
