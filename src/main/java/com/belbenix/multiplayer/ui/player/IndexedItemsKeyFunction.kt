/*
 * Turns an index into a key built from that index and its item.
 */
package com.belbenix.multiplayer.ui.player

class IndexedItemsKeyFunction(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
