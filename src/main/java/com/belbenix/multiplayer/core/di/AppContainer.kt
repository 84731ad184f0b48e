/*
 * Builds the app's shared objects once from the application Context: a lenient Json, one OkHttp
 * client and Retrofit instance, a Room database, the stores and the repositories that use them.
 * Property initializers run top to bottom, so each object is created after everything it is given.
 * The same OkHttp client goes to Retrofit and PanelRepository, and the same Retrofit builds both
 * API services. Last, PlayerManager is tied to auth state, player settings and progress saving.
 */
package com.belbenix.multiplayer.core.di

import android.content.Context
import androidx.room.Room
import com.belbenix.multiplayer.core.network.NetworkModule
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.security.CredentialStorage
import com.belbenix.multiplayer.data.local.datastore.PlayerSettingsStore
import com.belbenix.multiplayer.data.local.datastore.SessionDataStore
import com.belbenix.multiplayer.data.local.room.MultiPlayerDatabase
import com.belbenix.multiplayer.data.remote.api.FootballApiService
import com.belbenix.multiplayer.data.repository.AuthRepository
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.data.repository.FootballRepository
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.PanelRepository
import com.belbenix.multiplayer.data.repository.WatchAppointmentStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AppContainer(context: Context) {
    /**
     * Keeping the application context avoids holding an Activity, and PanelUrl.init runs here,
     * before every later initializer.
     */
    private val appContext = context.applicationContext.also { PanelUrl.init(it) }

    /**
     * Unknown keys are skipped, and a null or invalid value for a field with a default takes the
     * default. With explicitNulls off, nulls are left out when encoding and missing nullable
     * fields decode as null.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    private val okHttpClient = NetworkModule.createOkHttpClient(false)

    private val retrofit = NetworkModule.createRetrofit(okHttpClient)

    val apiService = NetworkModule.createApiService(retrofit)

    /**
     * If the schema version changes and there is no migration, Room drops and recreates the
     * tables, losing the cached catalog, favorites and watch history.
     */
    private val database = Room.databaseBuilder(
        appContext,
        MultiPlayerDatabase::class.java,
        "multiplayer.db"
    )
        .fallbackToDestructiveMigration()
        .build()

    val watchAppointments = WatchAppointmentStore(appContext)

    val sessionDataStore = SessionDataStore(appContext)
    val playerSettingsStore = PlayerSettingsStore(appContext)
    val credentialStorage = CredentialStorage(appContext)

    val panelRepository = PanelRepository(appContext, okHttpClient, json).also {
        // Kaydedilmiş aktif DNS'i geri yükle
        it.restoreActiveDns()
    }

    /** Aktif panel DNS'ini kullanan istemci. */
    val panelClient = PanelClientRepository(appContext) { panelRepository.getActiveDns() }

    val authRepository = AuthRepository(
        context = appContext,
        api = apiService,
        sessionDataStore = sessionDataStore,
        credentialStorage = credentialStorage,
        catalogCacheDao = database.catalogCacheDao(),
        panelRepository = panelRepository,
        panelClient = panelClient
    )

    val catalogRepository = CatalogRepository(
        context = appContext,
        apiService = apiService,
        catalogCacheDao = database.catalogCacheDao(),
        favoriteDao = database.favoriteDao(),
        watchHistoryDao = database.watchHistoryDao(),
        sessionDataStore = sessionDataStore,
        credentialStorage = credentialStorage,
        json = json
    )

    val footballApiService = retrofit.create(FootballApiService::class.java)
    val footballRepository = FootballRepository(footballApiService, panelRepository)

    val playerManager = PlayerManager(appContext).apply {
        // Playback is refused when accessDenied() is true or any access problem is set, and the
        // lambda reads both each time it is called.
        accessDenied = { authRepository.accessDenied() || authRepository.accessProblem.value != null }

        // The SupervisorJob stops one failed save from cancelling the settings collector or later
        // saves.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch(Dispatchers.Main) {
            playerSettingsStore.settings.collect { settings ->
                applySettings(settings)
            }
        }
        // Oynatma ilerlemesini kaydet
        onWatchProgress = { request, positionMs, durationMs ->
            scope.launch {
                // A request with no profile of its own uses the active profile from the first
                // value the session flow emits.
                catalogRepository.saveProgress(
                    item = request,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    profileId = request.profileId ?: sessionDataStore.sessionFlow.first().activeProfileId
                )
            }
        }
    }
}
