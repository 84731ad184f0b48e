/*
 * Builds a CatalogRepository for screen tests outside the AppContainer. It uses an in-memory Room
 * database, a Retrofit client at StandIns.xtreamUrl, and "demo" session credentials set directly
 * rather than through a login call. Each call resets StandIns and creates a new database, so every
 * test that uses it starts with no favourites, history or cached catalog.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.room.Room
import com.belbenix.multiplayer.AndroidKeyStoreStandIn
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.security.CredentialStorage
import com.belbenix.multiplayer.data.local.datastore.SessionDataStore
import com.belbenix.multiplayer.data.local.room.MultiPlayerDatabase
import com.belbenix.multiplayer.data.remote.api.XtreamApiService
import com.belbenix.multiplayer.data.repository.CatalogRepository
import kotlinx.serialization.json.Json
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

/** A CatalogRepository on the Xtream stand-in, signed in as its "demo" account, made active by this call. */
internal fun standInCatalog(): CatalogRepository {
    // Installed before CredentialStorage is created below.
    AndroidKeyStoreStandIn.install()
    StandIns.reset()
    StandIns.activate("demo")
    val context = RuntimeEnvironment.getApplication()
    // An in-memory database keeps nothing between calls or tests.
    val database = Room.inMemoryDatabaseBuilder(context, MultiPlayerDatabase::class.java).build()
    // The credentials are stored here without any login call, so the repository has an account
    // from the start.
    val credentials = CredentialStorage(context).apply { setSessionCredentials("demo", "demo123") }
    return CatalogRepository(
        context = context,
        apiService = XtreamApiService(Retrofit.Builder().baseUrl(StandIns.xtreamUrl).build()),
        catalogCacheDao = database.catalogCacheDao(),
        favoriteDao = database.favoriteDao(),
        watchHistoryDao = database.watchHistoryDao(),
        sessionDataStore = SessionDataStore(context),
        credentialStorage = credentials,
        json = Json { ignoreUnknownKeys = true },
    )
}
