package com.belbenix.multiplayer.core.security

import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * Parental protection of adult content. Content is adult when its title reads so ("[18+]",
 * "XXX", "Adulto"...) or when the catalog registered it in a category named so. Adult content
 * asks for the PIN until [unlock]; the unlock lasts until [lock], which also follows selecting
 * content that is not adult.
 */
object AdultContentGuard {
    private val adultName = Regex("(?i)adult|xxx|18\\+|\\+18|porn|er[oó]tic")
    private val adultCategories = ConcurrentHashMap.newKeySet<String>()
    private val adultContent = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var unlocked = false

    /** The catalog reports its categories; those with an adult name are restricted. */
    fun registerCategories(type: ContentType, categories: List<Category>) {
        categories.filter { adultName.containsMatchIn(it.name) }.forEach { adultCategories.add(key(type, it.id)) }
    }

    /** The catalog reports the category of an item; items of an adult category are restricted. */
    fun registerContent(type: ContentType, contentId: String, categoryId: String?) {
        if (categoryId != null && isAdultCategory(type, categoryId)) adultContent.add(key(type, contentId))
    }

    fun isAdultCategory(type: ContentType, categoryId: String): Boolean = key(type, categoryId) in adultCategories

    /** Episodes follow their series. */
    fun isRestricted(request: PlaybackRequest): Boolean =
        adultName.containsMatchIn(request.title) ||
            key(request.contentType, request.contentId) in adultContent ||
            (request.contentType == ContentType.EPISODE && request.parentId?.let { key(ContentType.SERIES, it) in adultContent } == true)

    /** Selecting content that is not adult ends the unlocked session. */
    fun onPlaybackSelected(request: PlaybackRequest) {
        if (!isRestricted(request)) lock()
    }

    fun requiresPin(request: PlaybackRequest): Boolean = !unlocked && isRestricted(request)

    fun unlock() {
        unlocked = true
    }

    fun lock() {
        unlocked = false
    }

    /** Another account or server: its catalog registers anew, and protection is back on. */
    fun reset() {
        unlocked = false
        adultCategories.clear()
        adultContent.clear()
    }

    private fun key(type: ContentType, id: String) = "${type.name}:$id"
}
