package com.belbenix.multiplayer.ui.player

/** A function that can provide a stable key for the given [Int] index. */
class ItemsKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
