/*
 * Tests CatalogRepository built by hand on an in-memory Room database, the Retrofit API from
 * NetworkModule, SessionDataStore and CredentialStorage, with demo activated in StandIns. The
 * account saved in SessionDataStore decides whose favorites and history are read, so signIn
 * switches profile while the credentials stay demo's. Catalog calls use ActiveServer.baseUrl as it
 * stands when they run, which lets a test point it elsewhere and check that the cached catalog
 * still answers. Loading live categories and channels fills AdultContentGuard along the way.
 */
package com.belbenix.multiplayer.data.repository

import androidx.room.Room
import com.belbenix.multiplayer.AndroidKeyStoreStandIn
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.network.ActiveServer
import com.belbenix.multiplayer.core.network.NetworkModule
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.security.CredentialStorage
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.local.datastore.SessionDataStore
import com.belbenix.multiplayer.data.local.room.MultiPlayerDatabase
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.api.XtreamApiService
import com.belbenix.multiplayer.data.remote.dto.isAuthenticated
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CatalogRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var database: MultiPlayerDatabase
    private lateinit var api: XtreamApiService
    private lateinit var sessions: SessionDataStore
    private lateinit var repository: CatalogRepository

    @Before
    fun setUp() = runBlocking {
        AndroidKeyStoreStandIn.install()
        StandIns.reset()
        StandIns.activate("demo")
        ActiveServer.baseUrl = StandIns.xtreamUrl
        api = NetworkModule.createApiService(NetworkModule.createRetrofit(NetworkModule.createOkHttpClient(false)))
        // Each test gets a fresh in-memory database, closed in tearDown, so favorites, history and
        // the catalog cache never carry over between tests.
        database = Room.inMemoryDatabaseBuilder(context, MultiPlayerDatabase::class.java).build()
        sessions = SessionDataStore(context)
        signIn("demo")
        // Credentials are set for the session only, and signIn never changes them.
        val credentials = CredentialStorage(context).apply { setSessionCredentials("demo", "demo123") }
        repository = CatalogRepository(
            context, api, database.catalogCacheDao(), database.favoriteDao(), database.watchHistoryDao(),
            sessions, credentials, Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
        )
    }

    @After
    fun tearDown() = database.close()

    /**
     * Saves an active account with no expiry, whose username is the profile that owns favorites
     * and history.
     */
    private suspend fun signIn(username: String) =
        sessions.saveAccountInfo(AccountInfo(username, AccountStatus.ACTIVE, null, false, 1, 0))

    @Test
    fun loginIsMappedToAnAccount() = runBlocking {
        val active = api.authenticate("demo", "demo123").userInfo!!
        val account = XtreamMapper.mapAccount("demo", active)
        assertTrue(active.isAuthenticated())
        assertEquals(AccountStatus.ACTIVE, account.status)
        // The expiry is epoch seconds in a string and lies in the future for the active account.
        assertTrue(account.expirationDate!!.toLong() > System.currentTimeMillis() / 1000)

        // The same server maps familia to EXPIRED and suspenso to DISABLED, while a wrong password
        // still yields a userInfo that isAuthenticated rejects.
        assertEquals(AccountStatus.EXPIRED, XtreamMapper.mapAccount("familia", api.authenticate("familia", "casa2024").userInfo!!).status)
        assertEquals(AccountStatus.DISABLED, XtreamMapper.mapAccount("suspenso", api.authenticate("suspenso", "demo123").userInfo!!).status)
        assertFalse(api.authenticate("demo", "wrong").userInfo!!.isAuthenticated())
    }

    @Test
    fun liveCategoriesChannelsAndShortEpg() = runBlocking {
        assertTrue(repository.getLiveCategories().any { it.id == "1" && it.name == "Notícias" })
        assertEquals(listOf("Jornal 24 HD", "Jornal 24 FHD"), repository.getLiveChannels("1").map { it.name })
        // With no category given, the channels of every category are returned, six in all.
        assertEquals(6, repository.getLiveChannels().size)
        // The adult category the server lists restricts its channels.
        assertTrue(AdultContentGuard.isAdultCategory(ContentType.LIVE, "9"))
        assertTrue(AdultContentGuard.isRestricted(PlaybackRequest("901", ContentType.LIVE, "Noite", null, null)))

        // The first short EPG entry is the one airing now; which of three titles that is depends
        // on the current time, so any of them passes.
        val epg = repository.getShortEpg("101")
        assertTrue(epg.first().title in listOf("Primeira Edição", "Economia Hoje", "Mundo Agora"))
        assertTrue(epg.first().isNow)
    }

    @Test
    fun movieDetails() = runBlocking {
        val movie = repository.getMovieDetails("1001")
        assertEquals("Resgate no Porto", movie.name)
        assertEquals("Carla Menezes", movie.director)
        assertEquals("2022", movie.year)
        assertEquals("mp4", movie.containerExtension)
    }

    @Test
    fun seriesDetailsHaveSeasonsAndEpisodesInOrder() = runBlocking {
        val (series, seasons) = repository.getSeriesDetails("501")
        assertEquals("Hospital Central", series.name)
        // Seasons and their episodes come back ordered by number.
        assertEquals(listOf(1, 2), seasons.map { it.seasonNumber })
        assertEquals(listOf(1, 2), seasons.first().episodes.map { it.episodeNumber })
        assertEquals("Temporada 1", seasons.first().name)
    }

    @Test
    fun favoriteTogglesOnAndOffForTheActiveProfileOnly() = runBlocking {
        // toggleFavorite returns the new state, true when added and false when removed.
        assertTrue(repository.toggleFavorite("101", ContentType.LIVE, "Jornal 24 HD", null))
        assertEquals(listOf("101"), repository.getLiveChannels(CatalogIds.FAVORITES).map { it.id })
        assertTrue(repository.getLiveChannels("1").first { it.id == "101" }.isFavorite)

        // Favorites belong to the active profile, so familia sees none of demo's.
        signIn("familia")
        assertTrue(repository.getLiveChannels(CatalogIds.FAVORITES).isEmpty())
        signIn("demo")

        assertFalse(repository.toggleFavorite("101", ContentType.LIVE, "Jornal 24 HD", null))
        assertTrue(repository.getLiveChannels(CatalogIds.FAVORITES).isEmpty())
    }

    @Test
    fun watchProgressIsSavedAndReadBack() = runBlocking {
        // Progress and duration are milliseconds, here 30 s of 100 s, and the movie then appears
        // in CONTINUE_WATCHING at that position.
        repository.saveProgress(PlaybackRequest("1001", ContentType.MOVIE, "Resgate no Porto", "mp4", null), 30_000, 100_000, null)
        // The live entry is saved as "recent_live:202" with zero position and duration, and RECENT
        // lists it as channel 202.
        repository.saveWatchProgress("recent_live:202", ContentType.LIVE, "Arena Sport SD", null, 0, 0)

        assertEquals(30_000L, repository.observeWatchHistory(ContentType.MOVIE).first().single().progressMs)
        assertEquals(30_000L, repository.getMovies(CatalogIds.CONTINUE_WATCHING).single().watchProgressMs)
        assertEquals(listOf("202"), repository.getLiveChannels(CatalogIds.RECENT).map { it.id })

        repository.clearWatchHistory()
        assertTrue(repository.observeWatchHistory(ContentType.MOVIE).first().isEmpty())
    }

    @Test
    fun cachedCatalogOutlivesAnUnreachableServerUntilCleared() = runBlocking {
        // isCatalogReady stays false until refreshCatalog has filled the cache.
        assertFalse(repository.isCatalogReady())
        repository.refreshCatalog(force = false)
        assertTrue(repository.isCatalogReady())

        // With the server pointed at local port 9, the six channels still come from the cache.
        ActiveServer.baseUrl = "http://127.0.0.1:9/"
        assertEquals(6, repository.getLiveChannels().size)

        // Once the cache is cleared, the failed request maps to AppError.NoInternet through
        // toAppError.
        repository.clearCatalogCache()
        assertFalse(repository.isCatalogReady())
        val error = runCatching { repository.getLiveCategories() }.exceptionOrNull()
        assertEquals(AppError.NoInternet, error!!.toAppError())

        // A reachable server refuses the catalog of an account that is no longer active.
        ActiveServer.baseUrl = StandIns.xtreamUrl
        // After StandIns.reset demo is no longer active, and the refusal maps to
        // InvalidCredentials rather than AccountExpired as at sign-in.
        StandIns.reset()
        val refused = runCatching { repository.getLiveCategories() }.exceptionOrNull()
        assertEquals(AppError.InvalidCredentials, refused!!.toAppError())
    }
}
