/*
 * Maps an index to the content type of the item stored there.
 */
package com.belbenix.multiplayer.ui.player

class ItemsContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
