/*
 * Defines the VOD sidebar's built-in entries, whose ids are plain strings and whose labels are
 * Portuguese display text.
 */
package com.belbenix.multiplayer.domain.model

/** IDs e rótulos da sidebar de catálogo VOD. */
object CatalogIds {
    const val ALL = "all"
    const val NEW_ADDITIONS = "new_additions"
    const val RECENT = "recent"
    const val FAVORITES = "favorites"
    const val CONTINUE_WATCHING = "continue_watching"

    fun allCategory() = Category(ALL, "Todos", null)

    fun recentCategory() = Category(RECENT, "Assistidos recentemente", null)

    fun favoritesCategory() = Category(FAVORITES, "Favoritos", null)

    fun continueWatchingCategory() = Category(CONTINUE_WATCHING, "Continuar assistindo", null)

    /**
     * Five built-in entries always come first in this fixed order, then the given categories in
     * their own order, with no check against the built-in ids.
     */
    fun vodSidebar(categories: List<Category>): List<Category> = buildList {
        add(allCategory())
        add(Category(NEW_ADDITIONS, "Adicionados recentemente", null))
        add(recentCategory())
        add(favoritesCategory())
        add(continueWatchingCategory())
        addAll(categories)
    }
}
