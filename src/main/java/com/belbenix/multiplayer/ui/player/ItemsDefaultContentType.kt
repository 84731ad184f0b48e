package com.belbenix.multiplayer.ui.player

/** Default content type for list items: none for any item. */
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Accepts any value, null included, and never throws.
     */
    override fun invoke(item: Any?): Nothing? = null
}
