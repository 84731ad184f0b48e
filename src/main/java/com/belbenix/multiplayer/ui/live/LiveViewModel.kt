/*
 * Backs the live TV screen by loading live categories and then channels from the catalog
 * repository, filtering them by the search query, and keeping focus, selection, guide and playback
 * state in one LiveUiState flow that hands playback to PlayerManager. Two collectors on the
 * player's playback state run for the ViewModel's lifetime. One switches to another resolution
 * variant of the same channel when automatic quality is on and a stream fails. The other records
 * the last live channel, its category and a recent entry. loadCategories runs at construction and
 * chains into loadChannels, which restores a saved or requested channel once the list arrives.
 */
package com.belbenix.multiplayer.ui.live

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.live.LiveChannelClickHandler
import com.belbenix.multiplayer.core.live.LiveResolutionHelper
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.AuthRepository
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LiveViewModel(
    private val catalogRepository: CatalogRepository,
    private val authRepository: AuthRepository,
    private val playerManager: PlayerManager
) : ViewModel() {
    private val _uiState = MutableStateFlow(LiveUiState())
    val uiState: StateFlow<LiveUiState> = _uiState.asStateFlow()
    /**
     * Held so loadChannels can cancel an older channel load before starting a new one; epgJob does
     * the same for loadEpg.
     */
    private var loadJob: Job? = null
    private var epgJob: Job? = null
    /**
     * Set after the first channel load tries to restore the saved last channel, so later loads
     * don't jump back to it; openChannel sets it too so its request wins over the saved channel.
     */
    private var restoredLastChannel = false
    /**
     * Unfiltered result of the latest channel load; search filtering, selectChannel by id and the
     * category lookup for recorded playback all read it.
     */
    private var allChannels: List<LiveChannel> = emptyList()
    /**
     * extraBufferCapacity of 1 lets tryEmit succeed without suspending; with replay at zero, an
     * event emitted while no collector is attached is not kept.
     */
    private val _openFullscreen = MutableSharedFlow<LiveChannel>(extraBufferCapacity = 1)
    val openFullscreen: SharedFlow<LiveChannel> = _openFullscreen.asSharedFlow()

    /**
     * Candidate list the automatic-quality collector searches for alternate resolutions; filled by
     * each manual startPlayback, and while it is empty automatic switching does nothing.
     */
    private var variants: List<LiveChannel> = emptyList()
    /**
     * Ids of variants that already failed; a failed id is not retried until the set is cleared by
     * ten seconds of healthy playback, a manual start or toggling automatic quality.
     */
    private val failedVariants = linkedSetOf<String>()
    /**
     * Channel id and elapsedRealtime start of the current healthy stretch; healthySince of 0 means
     * playback is not currently healthy.
     */
    private var healthyChannel = ""
    private var healthySince = 0L

    init {
        viewModelScope.launch {
            playerManager.playbackState.collect { state ->
                if (state.isPlaying && !state.isBuffering && state.errorMessage == null) {
                    // Restarts the healthy timer when the content changes or after an unhealthy
                    // state reset it to 0.
                    if (healthyChannel != state.contentId || healthySince == 0L) {
                        healthyChannel = state.contentId
                        healthySince = SystemClock.elapsedRealtime()
                    }
                    // Checked only when a new state is emitted; for example healthySince 5_000 and
                    // now 15_000 gives 10_000, which clears the failures.
                    if (SystemClock.elapsedRealtime() - healthySince >= 10_000L) failedVariants.clear()
                } else {
                    healthySince = 0L
                }
                val hasProtectionProblem = authRepository.accessDenied() ||
                    authRepository.accessProblem.value != null
                // Switching is skipped on access problems, before any variant list exists, while
                // the player is paused for a message, when automatic quality is off, or for
                // non-live content.
                if (hasProtectionProblem || variants.isEmpty() || playerManager.pausedForMessage || !_uiState.value.automaticQuality || state.contentType != ContentType.LIVE) return@collect
                // An error, or 18 or more seconds of buffering, counts as failure; the id is added
                // to failedVariants first so one failing stream triggers only one switch.
                val streamFailed = state.errorMessage != null || state.bufferingSeconds >= 18
                if (streamFailed && state.contentId !in failedVariants) {
                    failedVariants += state.contentId
                    val current = variants.firstOrNull { it.id == state.contentId } ?: return@collect
                    // Takes the first variant from LiveResolutionHelper that hasn't failed yet;
                    // when none is left, playback stays on the current stream.
                    val next = LiveResolutionHelper.variantsFor(current, variants)?.firstOrNull { it.channel.id !in failedVariants }?.channel ?: return@collect
                    onChannelFocused(next)
                    // Selection and playing ids move to the new variant; automatic = true keeps
                    // failedVariants and variants unchanged.
                    _uiState.value = _uiState.value.copy(selectionState = _uiState.value.selectionState.copy(selectedChannelId = next.id, playingChannelId = next.id))
                    startPlayback(next, automatic = true)
                }
            }
        }

        // Captured by the collector so one channel is recorded once per run; playing another
        // channel and coming back records it again.
        var lastRecordedLiveId = ""
        viewModelScope.launch {
            playerManager.playbackState.collect { playback ->
                if (!playback.isPlaying || playback.isBuffering || playback.contentType != ContentType.LIVE || playback.contentId.isBlank()) return@collect
                if (playback.contentId == lastRecordedLiveId) return@collect
                // Channels restricted by AdultContentGuard are never saved as the last channel or
                // as a recent entry.
                if (AdultContentGuard.isRestricted(PlaybackRequest(playback.contentId, ContentType.LIVE, playback.title, null, null))) return@collect
                lastRecordedLiveId = playback.contentId
                authRepository.saveLastLiveChannel(playback.contentId)
                // The category comes from allChannels, so it is saved only when the playing
                // channel is in the currently loaded list.
                allChannels.firstOrNull { it.id == playback.contentId }?.categoryId?.let { categoryId ->
                    authRepository.saveLastLiveCategory(categoryId)
                }
                // The recent entry key is the channel id prefixed with recent_live:, with zero
                // position and duration.
                catalogRepository.saveWatchProgress(
                    "recent_live:${playback.contentId}",
                    ContentType.LIVE,
                    playback.title,
                    null,
                    0L,
                    0L
                )
            }
        }

        loadCategories()
    }

    fun toggleAutomaticQuality() {
        // Clearing failures gives every variant a fresh chance whichever way automatic quality is
        // switched.
        failedVariants.clear()
        _uiState.value = _uiState.value.copy(automaticQuality = !_uiState.value.automaticQuality)
    }

    private var requestedChannel: String? = null
    /**
     * Marks the saved-channel restore as done so it can't override this request, then loads the
     * all category; loadChannels plays the channel if the list holds it and clears the request
     * either way.
     */
    fun openChannel(id: String) { requestedChannel = id; restoredLastChannel = true; selectCategory("all") }

    fun loadCategories() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(categoriesState = UiState.Loading)
            runCatching { catalogRepository.getLiveCategories() }
                .onSuccess { result ->
                    val allCategory = CatalogIds.allCategory()
                    // The built-in all, recent and favorites entries come before the repository
                    // categories.
                    val categories = buildList {
                        add(allCategory)
                        add(CatalogIds.recentCategory())
                        add(CatalogIds.favoritesCategory())
                        addAll(result)
                    }
                    val state = _uiState.value
                    // A category already chosen in this session wins; otherwise the saved one is
                    // used only if the server still lists it and it isn't adult, and failing both
                    // the all category is selected.
                    val preferred = state.selectedCategoryId ?: authRepository.getLastLiveCategory()
                        ?.takeIf { id -> result.any { it.id == id } && !AdultContentGuard.isAdultCategory(ContentType.LIVE, id) }
                    _uiState.value = state.copy(categoriesState = if (categories.isEmpty()) UiState.Empty else UiState.Success(categories), selectedCategoryId = preferred ?: allCategory.id)
                    // Channels load only after categories succeed, so selectedCategoryId is set
                    // before loadChannels reads it.
                    loadChannels()
                }
                .onFailure { _uiState.value = _uiState.value.copy(categoriesState = UiState.Error(it.toAppError().userMessage)) }
        }
    }

    fun loadChannels() {
        // Cancelling the previous load keeps a slower earlier request from overwriting the newer
        // list.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(channelsState = UiState.Loading)
            // The all id becomes null, which requests every channel; recent, favorites and server
            // ids pass through unchanged.
            val categoryId = _uiState.value.selectedCategoryId?.takeUnless { it == "all" }
            runCatching { catalogRepository.getLiveChannels(categoryId) }
                .onSuccess { result ->
                    allChannels = result
                    val filtered = filterChannels(result)
                    _uiState.value = _uiState.value.copy(channelsState = if (filtered.isEmpty()) UiState.Empty else UiState.Success(filtered))
                    // Runs once per ViewModel: the saved channel starts playing only if it is in
                    // the first filtered list and isn't restricted.
                    if (!restoredLastChannel) {
                        restoredLastChannel = true
                        authRepository.getLastLiveChannel()?.let { id ->
                            filtered.firstOrNull {
                                it.id == id &&
                                    !AdultContentGuard.isRestricted(PlaybackRequest(it.id, ContentType.LIVE, it.name, null, null))
                            }?.let { selectChannelInFullscreen(it) }
                        }
                    }
                    requestedChannel?.let { id -> filtered.firstOrNull { it.id == id }?.let { selectChannelInFullscreen(it) }; requestedChannel = null }
                    // The first channel gets focus, and its guide, only when nothing is focused
                    // yet.
                    filtered.firstOrNull()?.takeIf { _uiState.value.focusedChannel == null }?.let { onChannelFocused(it) }
                }
                .onFailure { _uiState.value = _uiState.value.copy(channelsState = UiState.Error(it.toAppError().userMessage)) }
        }
    }

    fun selectCategory(categoryId: String) {
        // Moving to a non-adult category stops restricted playback and relocks AdultContentGuard;
        // moving into an adult category keeps the current unlock.
        val preserveAdultSession = AdultContentGuard.isAdultCategory(ContentType.LIVE, categoryId)
        if (!preserveAdultSession) {
            val current = playerManager.playbackState.value
            val restrictedPlayback = AdultContentGuard.isRestricted(
                PlaybackRequest(current.contentId, current.contentType, current.title, null, null)
            )
            // Stop restricted playback before locking
            if (restrictedPlayback) { playerManager.stopPlayback() }
            AdultContentGuard.lock()
        }
        _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId, showCategoriesDrawer = false)
        loadChannels()
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        applyChannelFilter()
    }

    private fun applyChannelFilter() {
        // Filtering reuses allChannels without another repository call.
        val filtered = filterChannels(allChannels)
        _uiState.value = _uiState.value.copy(
            channelsState = if (filtered.isEmpty()) UiState.Empty else UiState.Success(filtered)
        )
    }

    fun toggleCategoriesDrawer() { _uiState.value = _uiState.value.copy(showCategoriesDrawer = !_uiState.value.showCategoriesDrawer) }

    /** The portrait menu button; the same toggle the lowered layout wires to it. */
    fun openCategoriesDrawer() = toggleCategoriesDrawer()

    /**
     * Called when focus moves to a channel.
     * Updates the focused channel and loads its EPG — does NOT change player state.
     */
    fun onChannelFocused(channel: LiveChannel) {
        val current = _uiState.value.focusedChannel
        // Refocusing the same channel returns early, so no repeated guide request is made.
        if (current?.id == channel.id) return
        _uiState.value = _uiState.value.copy(
            focusedChannel = channel,
            selectionState = _uiState.value.selectionState.copy(selectedChannelId = channel.id)
        )
        loadEpg(channel.id)
    }

    /**
     * Lets LiveChannelClickHandler decide what a click does:
     * start the mini player, open fullscreen or ignore it.
     */
    fun onChannelClick(channel: LiveChannel) {
        // Ensure metadata is loaded even if focus didn't fire
        onChannelFocused(channel)

        // The handler derives the action and the next selection state from the current one; the
        // new state is stored before the action runs.
        val (result, newState) = LiveChannelClickHandler.handleClick(
            channel,
            _uiState.value.selectionState
        )
        _uiState.value = _uiState.value.copy(selectionState = newState)

        when (result) {
            is LiveChannelClickHandler.ClickResult.StartMiniPlayer -> {
                startPlayback(channel)
            }
            is LiveChannelClickHandler.ClickResult.OpenFullscreen -> {
                _openFullscreen.tryEmit(channel)
            }
            LiveChannelClickHandler.ClickResult.Ignored -> { /* nothing */ }
        }
    }

    /**
     * Selects the channel and always starts/switches playback immediately.
     */
    fun selectChannelInFullscreen(channel: LiveChannel) {
        onChannelFocused(channel)
        _uiState.value = _uiState.value.copy(
            selectionState = _uiState.value.selectionState.copy(
                selectedChannelId = channel.id,
                playingChannelId = channel.id
            )
        )
        startPlayback(channel)
    }

    /** The player's channel switches (CH+/CH-, side panel, resolution menu) play at once. */
    fun selectChannel(channel: LiveChannel) = selectChannelInFullscreen(channel)

    /**
     * Looks the id up only in allChannels, so an id outside the current load does nothing.
     */
    fun selectChannel(channelId: String) { allChannels.firstOrNull { it.id == channelId }?.let(::selectChannelInFullscreen) }

    /** The player's EPG panel loads the guide of the given channel. */
    fun openEpg(channelId: String) = loadEpg(channelId)

    fun toggleFavorite(channel: LiveChannel) {
        viewModelScope.launch {
            runCatching { catalogRepository.toggleFavorite(channel.id, ContentType.LIVE, channel.name, channel.logoUrl) }
                .onFailure {
                    // Cancellation is rethrown so runCatching doesn't swallow it; other errors
                    // replace the channel list with an error state, and success reloads channels
                    // to show the new favorite.
                    if (it is CancellationException) throw it
                    _uiState.value = _uiState.value.copy(channelsState = UiState.Error(it.toAppError().userMessage))
                }
                .onSuccess { loadChannels() }
        }
    }

    private fun loadEpg(streamId: String) {
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            // Each focus change cancels the pending job, so moving past channels less than 300 ms
            // apart requests only the last one's guide.
            delay(300) // Debounce navigation
            _uiState.value = _uiState.value.copy(epgState = UiState.Loading)
            // Cancellation thrown in the first onFailure escapes the chain; any other failure
            // shows an empty guide instead of an error.
            runCatching { catalogRepository.getShortEpg(streamId) }
                .onFailure { if (it is CancellationException) throw it }
                .onSuccess { programs ->
                    _uiState.value = _uiState.value.copy(epgState = if (programs.isEmpty()) UiState.Empty else UiState.Success(programs))
                }
                .onFailure { 
                    _uiState.value = _uiState.value.copy(epgState = UiState.Empty) 
                }
        }
    }

    private fun startPlayback(channel: LiveChannel, automatic: Boolean = false) {
        if (!automatic) {
            // A manual start resets failures and refreshes variants with the full channel list, or
            // allChannels if that call fails; this runs in its own coroutine, so variants may
            // change after playback begins.
            failedVariants.clear()
            viewModelScope.launch {
                variants = runCatching { catalogRepository.getLiveChannels() }.getOrElse { allChannels }
            }
        }
        viewModelScope.launch {
            // Without stored credentials nothing is played.
            val credentials = authRepository.getStoredCredentials() ?: return@launch
            val request = PlaybackRequest(
                channel.id,
                ContentType.LIVE,
                channel.name,
                channel.streamExtension,
                channel.directSource
            )
            // Only automatic switches notify the player of a quality change, passing the new
            // variant's name.
            if (automatic) playerManager.notifyQualityChange(channel.name)
            playerManager.play(request, credentials)
        }
    }

    private fun filterChannels(channels: List<LiveChannel>): List<LiveChannel> {
        // Search is a trimmed, case-insensitive substring match on the name; a blank query returns
        // the list unchanged.
        val query = _uiState.value.searchQuery.trim()
        if (query.isBlank()) return channels
        return channels.filter { it.name.contains(query, ignoreCase = true) }
    }
}
