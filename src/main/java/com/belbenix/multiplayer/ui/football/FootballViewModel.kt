/*
 * Keeps the football screen's state in one StateFlow that every method replaces by copying. load
 * fetches today's matches, derives the distinct competitions and reapplies the current competition
 * filter. openBroadcaster and scheduleChannels match broadcaster names against the whole live
 * catalog by base name. When exactly one channel matches, openBroadcaster goes straight to play,
 * which needs stored credentials before it hands a live PlaybackRequest to the player manager.
 * Cancellation is always rethrown so coroutines end normally, while other failures become a user
 * message in the state.
 */
package com.belbenix.multiplayer.ui.football

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.live.LiveResolutionHelper
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.security.CredentialStorage
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.data.repository.FootballRepository
import com.belbenix.multiplayer.data.repository.WatchAppointmentStore
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Today's matches from the feed, filtered by competition; a broadcaster of a match opens the live channels of that
 * name, and appointments are booked in [appointments] under the signed-in account.
 */
class FootballViewModel(
    private val footballRepository: FootballRepository,
    private val catalogRepository: CatalogRepository,
    val appointments: WatchAppointmentStore,
    private val playerManager: PlayerManager,
    private val credentialStorage: CredentialStorage,
) : ViewModel() {
    /**
     * Single source of the screen's state; every update copies the current value, so fields a call
     * does not name keep their earlier values.
     */
    private val _uiState = MutableStateFlow(FootballUiState())
    val uiState: StateFlow<FootballUiState> = _uiState.asStateFlow()

    /**
     * The first load starts at construction, so the screen has data without the UI asking for it.
     */
    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // While Loading, a selectCompetition call finds no Success state and filters an empty
            // list.
            _uiState.value = _uiState.value.copy(matchesState = UiState.Loading)
            val matches = try {
                footballRepository.getTodayMatches()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only matchesState changes here, so competitions and filteredMatches from an
                // earlier successful load stay in the state.
                _uiState.value = _uiState.value.copy(matchesState = UiState.Error(e.toAppError().userMessage))
                return@launch
            }
            // Competitions keep first-seen order with duplicates removed: matches in A, B, A give
            // [A, B]. No matches gives Empty and an empty competition list.
            _uiState.value = _uiState.value.copy(
                matchesState = if (matches.isEmpty()) UiState.Empty else UiState.Success(matches),
                competitions = matches.map { it.competition }.distinct(),
            )
            // Reapplies the kept selection to the new data; a competition no longer present stays
            // selected but filters to an empty list.
            selectCompetition(_uiState.value.selectedCompetition)
        }
    }

    /** Null shows every competition. */
    fun selectCompetition(competition: String?) {
        // Any state other than Success filters an empty list.
        val matches = (_uiState.value.matchesState as? UiState.Success)?.data.orEmpty()
        _uiState.value = _uiState.value.copy(
            selectedCompetition = competition,
            filteredMatches = matches.filter { competition == null || it.competition == competition },
        )
    }

    /** The live channels carrying one of [match]'s broadcasters (same name, any quality). */
    suspend fun scheduleChannels(match: FootballMatch): List<LiveChannel> = liveChannelsNamed(match.channels.map { it.name })

    /** Appointments belong to the signed-in account. */
    suspend fun scheduleOwner(): String = withContext(Dispatchers.IO) { credentialStorage.getCredentials()?.first.orEmpty() }

    /**
     * Watches [broadcaster] now: one matching live channel plays at once and [onFullscreen] opens it; several are
     * offered as candidates; none is reported in channelError.
     */
    fun openBroadcaster(broadcaster: String, onFullscreen: () -> Unit) {
        // Clears the previous candidates and error first so stale results don't show during the
        // lookup; openingChannel stays true until it ends.
        _uiState.value = _uiState.value.copy(broadcaster = broadcaster, candidates = emptyList(), channelError = null, openingChannel = true)
        viewModelScope.launch {
            val found = try {
                liveChannelsNamed(listOf(broadcaster))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(openingChannel = false, channelError = e.toAppError().userMessage)
                return@launch
            }
            // 0 matches sets an error naming the broadcaster, 1 match sets no candidates and plays
            // below, 3 matches offer all 3 as candidates for the user to choose.
            _uiState.value = _uiState.value.copy(
                openingChannel = false,
                candidates = if (found.size > 1) found else emptyList(),
                channelError = if (found.isEmpty()) "Canal \"$broadcaster\" não encontrado na sua lista." else null,
            )
            // onFullscreen runs later, inside play's coroutine, and only if credentials exist.
            if (found.size == 1) play(found.first(), onFullscreen)
        }
    }

    /** Plays [channel] as the live screen does, then opens the fullscreen player. */
    fun play(channel: LiveChannel, onFullscreen: () -> Unit) {
        // Closes the candidate chooser as soon as a channel is picked, before playback starts.
        _uiState.value = _uiState.value.copy(candidates = emptyList())
        viewModelScope.launch {
            // Without stored credentials nothing plays.
            val credentials = credentialStorage.getCredentials() ?: return@launch
            // onFullscreen is reached only after this call returns; with no credentials neither
            // runs.
            playerManager.play(
                PlaybackRequest(channel.id, ContentType.LIVE, channel.name, channel.streamExtension, channel.directSource),
                credentials,
            )
            onFullscreen()
        }
    }

    /**
     * Both the wanted names and each catalog name go through LiveResolutionHelper.baseName, so
     * channels whose names reduce to the same base all match. The whole live list is loaded on
     * every call.
     */
    private suspend fun liveChannelsNamed(names: List<String>): List<LiveChannel> {
        val bases = names.map(LiveResolutionHelper::baseName)
        return catalogRepository.getLiveChannels().filter { LiveResolutionHelper.baseName(it.name) in bases }
    }

    /**
     * Also resets broadcaster to an empty string, so a closed chooser keeps no broadcaster.
     */
    fun closeCandidates() {
        _uiState.value = _uiState.value.copy(candidates = emptyList(), broadcaster = "")
    }
}
