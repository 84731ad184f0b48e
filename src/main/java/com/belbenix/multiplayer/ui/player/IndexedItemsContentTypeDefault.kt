package com.belbenix.multiplayer.ui.player

class IndexedItemsContentTypeDefault(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Still throws for an out-of-range index, since the item is read first.
     */
    override fun invoke(index: Int): Any? {
        // The item is read, but no content type is given for it.
        items[index]
        return null
    }
}
