/*
 * Serves the Xtream catalog from a Room cache of serialized DTO lists, one row per list key. A
 * missing, unreadable or forced key is fetched from XtreamApiService with the stored credentials.
 * Each getter first loads its category list so AdultContentGuard sees the categories before the
 * content. It then maps the DTOs through XtreamMapper with the active profile's favorites and
 * history, and filters by category or sidebar id. Movie and series details, and the EPG, always go
 * to the network. Favorites and history rows are keyed by the profile id read from the session
 * flow.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.security.CredentialStorage
import com.belbenix.multiplayer.data.local.datastore.SessionDataStore
import com.belbenix.multiplayer.data.local.room.CatalogCacheDao
import com.belbenix.multiplayer.data.local.room.CatalogCacheEntity
import com.belbenix.multiplayer.data.local.room.FavoriteDao
import com.belbenix.multiplayer.data.local.room.FavoriteEntity
import com.belbenix.multiplayer.data.local.room.WatchHistoryDao
import com.belbenix.multiplayer.data.local.room.WatchHistoryEntity
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.api.XtreamApiService
import com.belbenix.multiplayer.data.remote.dto.XtreamCategoryDto
import com.belbenix.multiplayer.data.remote.dto.XtreamLiveStreamDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodStreamDto
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.FavoriteItem
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.domain.model.Season
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.domain.model.WatchHistoryItem
import com.belbenix.multiplayer.domain.model.isContentInProgress
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The Xtream catalog of the signed-in account, cached in Room until it is refreshed or cleared (an
 * account or DNS change clears it), plus the favorites and watch history of the active profile.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CatalogRepository(
    context: Context,
    private val apiService: XtreamApiService,
    private val catalogCacheDao: CatalogCacheDao,
    private val favoriteDao: FavoriteDao,
    private val watchHistoryDao: WatchHistoryDao,
    private val sessionDataStore: SessionDataStore,
    private val credentialStorage: CredentialStorage,
    private val json: Json
) {
    /** Every catalog list is in the cache, so Home can open without the loading screen. */
    suspend fun isCatalogReady(): Boolean = catalogCacheDao.count(CATALOG_KEYS) == CATALOG_KEYS.size

    /**
     * Fills the cache with every catalog list: all of them again when [force], otherwise only the
     * missing ones. [onProgress] gets the share done (0..1) after each list.
     */
    suspend fun refreshCatalog(force: Boolean, onProgress: (Float) -> Unit = {}) {
        // Each step is a deferred call, so the lists load one at a time and in this order. If a
        // step throws, the later steps are skipped and the sync time is not written.
        val steps = listOf<suspend () -> Unit>(
            { liveCategories(force) }, { liveStreams(force) }, { vodCategories(force) },
            { vodStreams(force) }, { seriesCategories(force) }, { seriesList(force) }
        )
        steps.forEachIndexed { index, step ->
            step()
            // With six steps, the first reports 1/6 ≈ 0.17, the third 0.5 and the last exactly
            // 1.0.
            onProgress((index + 1f) / steps.size)
        }
        // Written only after every step has finished without throwing.
        sessionDataStore.updateLastCatalogSync(System.currentTimeMillis())
    }

    suspend fun clearCatalogCache() = catalogCacheDao.clearAll()

    // ---- live ----

    suspend fun getLiveCategories(): List<Category> = categories(ContentType.LIVE, liveCategories())

    /**
     * The channels of a category; null or "all" gives every channel, "recent" those played last
     * (newest first) and "favorites" the profile's favorites (newest first).
     */
    suspend fun getLiveChannels(categoryId: String? = null): List<LiveChannel> {
        // Read once, so every lookup below uses the same profile even if it changes mid-call.
        val profile = activeProfile()
        // Kept in the order the DAO returns, which the FAVORITES branch reproduces.
        val favorites = favoriteDao.list(profile, ContentType.LIVE.name).map { it.contentId }
        // Called for its side effect: it fills the cache and registers live categories with
        // AdultContentGuard before the channels are registered. The result is discarded.
        getLiveCategories()
        // A channel with a null streamId is never marked favorite, because the list holds only
        // strings.
        val channels = liveStreams().map { XtreamMapper.mapLiveChannel(it, it.streamId in favorites) }
        channels.forEach { AdultContentGuard.registerContent(ContentType.LIVE, it.id, it.categoryId) }
        return when (categoryId) {
            null, CatalogIds.ALL -> channels
            // History rows are stored as "recent_live:<id>", so the prefix is stripped to match
            // channel ids; "recent_live:42" becomes "42". Ids no longer in the channel list are
            // dropped.
            CatalogIds.RECENT -> channels.inOrderOf(
                watchHistoryDao.list(profile, ContentType.LIVE.name).map { it.contentId.removePrefix(RECENT_LIVE) }
            ) { it.id }
            // An unknown category id reaches the else branch and gives an empty list.
            CatalogIds.FAVORITES -> channels.inOrderOf(favorites) { it.id }
            else -> channels.filter { it.categoryId == categoryId }
        }
    }

    suspend fun getShortEpg(streamId: String): List<EpgProgram> {
        val (username, password) = credentials()
        // One timestamp is taken before mapping and handed to every listing, so all of them are
        // compared against the same instant.
        val now = System.currentTimeMillis()
        // Not cached; every call hits the server and needs stored credentials.
        return apiService.getShortEpg(username, password, streamId).listings.map { XtreamMapper.mapEpg(it, now) }
    }

    // ---- movies ----

    suspend fun getVodCategories(): List<Category> = categories(ContentType.MOVIE, vodCategories())

    /**
     * The movies of a category, with the profile's progress and favorites. Besides a category id
     * and null/"all", takes the VOD sidebar ids: new additions (newest first), recent, favorites
     * and continue watching (started, not finished).
     */
    suspend fun getMovies(categoryId: String? = null): List<Movie> {
        val profile = activeProfile()
        val favorites = favoriteDao.list(profile, ContentType.MOVIE.name).map { it.contentId }
        // Kept as a list for the RECENT and CONTINUE_WATCHING order, and indexed by contentId for
        // per-movie progress. If contentIds repeat, the last row wins.
        val history = watchHistoryDao.list(profile, ContentType.MOVIE.name)
        val progress = history.associateBy { it.contentId }
        // Registers the VOD categories with the guard before the movies are registered below.
        getVodCategories()
        // Each DTO is kept next to its mapped Movie, because added and categoryId exist only on
        // the DTO.
        val entries = vodStreams().map {
            // A null stream id is registered as an empty id instead of being skipped.
            AdultContentGuard.registerContent(ContentType.MOVIE, it.streamId.orEmpty(), it.categoryId)
            it to XtreamMapper.mapMovie(it, progress[it.streamId], it.streamId in favorites)
        }
        val movies = entries.map { it.second }
        return when (categoryId) {
            null, CatalogIds.ALL -> movies
            // A missing or non-numeric added value counts as 0 and sorts last. For example,
            // "1700000000" comes before "abc". Ties keep the list order, since the sort is stable.
            CatalogIds.NEW_ADDITIONS -> entries.sortedByDescending { it.first.added?.toLongOrNull() ?: 0L }.map { it.second }
            CatalogIds.RECENT -> movies.inOrderOf(history.map { it.contentId }) { it.id }
            CatalogIds.FAVORITES -> movies.inOrderOf(favorites) { it.id }
            // Keeps titles with more than 8 s played and less than 90% of their duration. With
            // 100_000 ms, 60_000 is kept and 95_000 is not.
            CatalogIds.CONTINUE_WATCHING -> movies.inOrderOf(
                history.filter { isContentInProgress(it.progressMs, it.durationMs) }.map { it.contentId }
            ) { it.id }
            else -> entries.filter { it.first.categoryId == categoryId }.map { it.second }
        }
    }

    /**
     * Fetches the full info first, then merges it into a base Movie that carries the profile's
     * progress and favorite flag.
     */
    suspend fun getMovieDetails(id: String): Movie {
        val (username, password) = credentials()
        val info = apiService.getVodInfo(username, password, id)
        // getMovies() with no category serves the cached list and registers it with the guard.
        // When the id is not in that list, a bare DTO with only the id is mapped with this
        // profile's history row and favorite flag.
        val base = getMovies().firstOrNull { it.id == id } ?: run {
            val profile = activeProfile()
            XtreamMapper.mapMovie(
                XtreamVodStreamDto(streamId = id),
                watchHistoryDao.list(profile, ContentType.MOVIE.name).firstOrNull { it.contentId == id },
                favoriteDao.list(profile, ContentType.MOVIE.name).any { it.contentId == id }
            )
        }
        // Any failure of getVodInfo has already propagated before this merge runs.
        return XtreamMapper.mapMovieDetails(info, base)
    }

    // ---- series ----

    suspend fun getSeriesCategories(): List<Category> = categories(ContentType.SERIES, seriesCategories())

    /** The series of a category; null/"all", new additions (newest first) and favorites as for movies. */
    suspend fun getSeries(categoryId: String? = null): List<SeriesItem> {
        // Series have no RECENT branch, so that id falls to the category filter below.
        val favorites = favoriteDao.list(activeProfile(), ContentType.SERIES.name).map { it.contentId }
        // Registers the series categories before the series themselves, as for live and movies.
        getSeriesCategories()
        val entries = seriesList().map {
            AdultContentGuard.registerContent(ContentType.SERIES, it.seriesId.orEmpty(), it.categoryId)
            // A null seriesId maps to an empty id, both for the guard and for the SeriesItem.
            it to XtreamMapper.mapSeries(it.seriesId.orEmpty(), it, it.seriesId in favorites)
        }
        val series = entries.map { it.second }
        return when (categoryId) {
            null, CatalogIds.ALL -> series
            // A missing or non-numeric lastModified counts as 0 and sorts last.
            CatalogIds.NEW_ADDITIONS -> entries.sortedByDescending { it.first.lastModified?.toLongOrNull() ?: 0L }.map { it.second }
            CatalogIds.FAVORITES -> series.inOrderOf(favorites) { it.id }
            else -> entries.filter { it.first.categoryId == categoryId }.map { it.second }
        }
    }

    /** The series and its seasons in order, each episode with the profile's progress. */
    suspend fun getSeriesDetails(id: String): Pair<SeriesItem, List<Season>> {
        val (username, password) = credentials()
        val info = apiService.getSeriesInfo(username, password, id)
        // Ensures the categories are registered before this series is registered with its
        // category. A missing info passes a null category.
        getSeriesCategories()
        AdultContentGuard.registerContent(ContentType.SERIES, id, info.info?.categoryId)
        val profile = activeProfile()
        val favorite = favoriteDao.list(profile, ContentType.SERIES.name).any { it.contentId == id }
        // Episode progress is stored under the EPISODE type, keyed by episode contentId, not under
        // SERIES.
        val history = watchHistoryDao.list(profile, ContentType.EPISODE.name).associateBy { it.contentId }
        // A null info maps from an empty DTO, so the item still has the requested id.
        return XtreamMapper.mapSeries(id, info.info ?: XtreamSeriesDto(), favorite) to
            XtreamMapper.mapSeasons(id, info, history)
    }

    // ---- favorites and watch history (per profile) ----

    /** Adds or removes a favorite; returns whether it is a favorite now. */
    suspend fun toggleFavorite(contentId: String, type: ContentType, title: String, imageUrl: String?): Boolean {
        val profile = activeProfile()
        // A positive delete count means the favorite existed, and removing it is the whole toggle.
        if (favoriteDao.delete(profile, type.name, contentId) > 0) return false
        // Stamped with the current time as its added time.
        favoriteDao.insert(FavoriteEntity(profile, type.name, contentId, title, imageUrl, System.currentTimeMillis()))
        return true
    }

    /**
     * flatMapLatest switches to the new profile's favorites whenever the active profile changes.
     * valueOf throws on a stored type name that has no ContentType constant.
     */
    fun observeFavorites(): Flow<List<FavoriteItem>> =
        profiles().flatMapLatest { favoriteDao.observe(it) }.map { list ->
            list.map { FavoriteItem(it.contentId, ContentType.valueOf(it.contentType), it.title, it.imageUrl, it.addedAt) }
        }

    suspend fun saveWatchProgress(
        contentId: String,
        type: ContentType,
        title: String,
        imageUrl: String?,
        progressMs: Long,
        durationMs: Long
    ) {
        // Always writes to the profile active at the moment of saving.
        saveHistory(activeProfile(), contentId, type, title, imageUrl, progressMs, durationMs)
    }

    /** The player's progress of [item]; a null [profileId] means the active profile. */
    suspend fun saveProgress(item: PlaybackRequest, positionMs: Long, durationMs: Long, profileId: String?) {
        // A given profileId takes precedence, so progress goes to the profile it was passed for
        // even if the active one has changed.
        saveHistory(profileId ?: activeProfile(), item.contentId, item.contentType, item.title, item.imageUrl, positionMs, durationMs)
    }

    /** The active profile's history of one content type, most recently played first. */
    fun observeWatchHistory(type: ContentType): Flow<List<WatchHistoryItem>> =
        profiles().flatMapLatest { watchHistoryDao.observe(it, type.name) }.map { list ->
            list.map {
                // The type comes from the argument, not from the stored row.
                WatchHistoryItem(it.contentId, type, it.title, it.imageUrl, it.progressMs, it.durationMs, it.updatedAt)
            }
        }

    /** Clears the active profile's history only. */
    suspend fun clearWatchHistory() = watchHistoryDao.clear(activeProfile())

    // ---- helpers ----

    private suspend fun saveHistory(
        profile: String,
        contentId: String,
        type: ContentType,
        title: String,
        imageUrl: String?,
        progressMs: Long,
        durationMs: Long
    ) {
        // Each save stamps the row with the current time as updatedAt.
        watchHistoryDao.put(
            WatchHistoryEntity(profile, type.name, contentId, title, imageUrl, progressMs, durationMs, System.currentTimeMillis())
        )
    }

    /** Maps a category list and reports it to the adult guard, which restricts what they hold. */
    private fun categories(type: ContentType, dtos: List<XtreamCategoryDto>): List<Category> =
        dtos.map(XtreamMapper::mapCategory).also { AdultContentGuard.registerCategories(type, it) }

    /**
     * A missing profile id becomes the empty string. distinctUntilChanged keeps session updates
     * that leave the profile unchanged from restarting the flatMapLatest collectors.
     */
    private fun profiles(): Flow<String> =
        sessionDataStore.sessionFlow.map { it.activeProfileId.orEmpty() }.distinctUntilChanged()

    /**
     * Suspends until the session flow emits, then takes its current profile.
     */
    private suspend fun activeProfile(): String = profiles().first()

    /**
     * Throws IllegalStateException when no credentials are stored, which aborts any fetch that
     * needs them.
     */
    private fun credentials(): Pair<String, String> =
        credentialStorage.getCredentials() ?: error("Sessão encerrada. Entre novamente.")

    /**
     * Defaults to no force, so the getters read the cache and only refreshCatalog forces a fetch.
     */
    private suspend fun liveCategories(force: Boolean = false) =
        cached(KEY_LIVE_CATEGORIES, XtreamCategoryDto.serializer(), force) { u, p -> apiService.getLiveCategories(u, p) }

    private suspend fun liveStreams(force: Boolean = false) =
        cached(KEY_LIVE_STREAMS, XtreamLiveStreamDto.serializer(), force) { u, p -> apiService.getLiveStreams(u, p) }

    private suspend fun vodCategories(force: Boolean = false) =
        cached(KEY_VOD_CATEGORIES, XtreamCategoryDto.serializer(), force) { u, p -> apiService.getVodCategories(u, p) }

    private suspend fun vodStreams(force: Boolean = false) =
        cached(KEY_VOD_STREAMS, XtreamVodStreamDto.serializer(), force) { u, p -> apiService.getVodStreams(u, p) }

    private suspend fun seriesCategories(force: Boolean = false) =
        cached(KEY_SERIES_CATEGORIES, XtreamCategoryDto.serializer(), force) { u, p -> apiService.getSeriesCategories(u, p) }

    private suspend fun seriesList(force: Boolean = false) =
        cached(KEY_SERIES, XtreamSeriesDto.serializer(), force) { u, p -> apiService.getSeries(u, p) }

    /** The cached list under [key]; fetched and stored when missing, unreadable or [force]d. */
    private suspend fun <T> cached(
        key: String,
        serializer: KSerializer<T>,
        force: Boolean,
        load: suspend (String, String) -> List<T>
    ): List<T> {
        // Every cache row holds a whole JSON list, so reading and writing both use the list
        // serializer.
        val listSerializer = ListSerializer(serializer)
        if (!force) {
            // A payload that no longer decodes, for example after a DTO change, counts as a miss
            // and is refetched instead of thrown.
            catalogCacheDao.get(key)
                ?.let { runCatching { json.decodeFromString(listSerializer, it.payload) }.getOrNull() }
                ?.let { return it }
        }
        val (username, password) = credentials()
        // A network or decoding failure propagates here and leaves the old row untouched.
        val fresh = load(username, password)
        // An empty list is stored too and counts as present for isCatalogReady.
        catalogCacheDao.put(CatalogCacheEntity(key, json.encodeToString(listSerializer, fresh), System.currentTimeMillis()))
        return fresh
    }

    /** The items whose key is in [ids], in the order of [ids]. */
    private fun <T> List<T>.inOrderOf(ids: List<String>, key: (T) -> String): List<T> {
        // If keys repeat, the last item wins. Ids with no item are skipped, so items a, b, c with
        // ids [c, x, a] give [c, a].
        val byKey = associateBy(key)
        return ids.mapNotNull { byKey[it] }
    }

    /**
     * Each key names one cached list.
     */
    private companion object {
        /** LiveViewModel records played channels as "recent_live:<stream id>". */
        const val RECENT_LIVE = "recent_live:"
        const val KEY_LIVE_CATEGORIES = "live_categories"
        const val KEY_LIVE_STREAMS = "live_streams"
        const val KEY_VOD_CATEGORIES = "vod_categories"
        const val KEY_VOD_STREAMS = "vod_streams"
        const val KEY_SERIES_CATEGORIES = "series_categories"
        const val KEY_SERIES = "series"
        /**
         * isCatalogReady compares its count with this list's size, so a new list needs a key here
         * and a step in refreshCatalog.
         */
        val CATALOG_KEYS = listOf(
            KEY_LIVE_CATEGORIES, KEY_LIVE_STREAMS, KEY_VOD_CATEGORIES, KEY_VOD_STREAMS, KEY_SERIES_CATEGORIES, KEY_SERIES
        )
    }
}
