/*
 * Wraps one ExoPlayer for live, on-demand and recorded content and publishes its progress as a
 * StateFlow of PlayerUiState. A PlaybackRequest enters through play, which moves itself onto the
 * main looper, passes the access and parental checks, takes a new generation number and is mounted
 * by startPlaybackWithCurrentUrl, which builds the URL and MIME type from the request, the
 * credentials and the current extension index. Player errors first try other extensions and then
 * delayed retries. A one-second ticker refreshes position and buffering and gives up after 45
 * seconds of continuous buffering, while a ten-second saver reports on-demand progress. The player
 * is rebuilt when the content type needs the other load control, when hardware decoding is
 * toggled, or when play finds it released.
 */
package com.belbenix.multiplayer.core.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.belbenix.multiplayer.core.network.XtreamUrlBuilder
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.local.datastore.PlayerSettings
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import java.io.File
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerManager(context: Context) {
    /**
     * Snapshot pushed to the UI. Position, duration, buffered percent and bufferingSeconds are
     * filled only by the one-second ticker. Each mount rebuilds it and keeps only the previous
     * aspect mode, and stop or release resets it to defaults.
     */
    data class PlayerUiState(
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val bufferedPercent: Int = 0,
        val bufferingSeconds: Int = 0,
        val title: String = "",
        val contentId: String = "",
        val contentType: ContentType = ContentType.LIVE,
        val isPlaying: Boolean = false,
        val isBuffering: Boolean = false,
        val aspectMode: AspectMode = AspectMode.FIT,
        val errorMessage: String? = null,
    )

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val userAgent = Util.getUserAgent(appContext, "MultiPlayer/1.45")
    /**
     * Network source for every stream. It follows redirects between http and https and waits up to
     * 25 seconds to connect or read before the load fails into handlePlaybackError. createPlayer
     * wraps it in a DefaultDataSource.Factory, which is what lets file: recording URIs play
     * through the same player.
     */
    private val httpDataSourceFactory: DefaultHttpDataSource.Factory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(25_000)
            .setReadTimeoutMs(25_000)
            .setDefaultRequestProperties(
                mapOf(
                    "Accept" to "*/*",
                    "Connection" to "keep-alive",
                            "User-Agent" to userAgent,
                ),
            )
    /**
     * Arguments are min buffer, max buffer, buffer needed to start and buffer needed to resume
     * after a rebuffer, all in milliseconds. Live holds 2.5 to 20 seconds, starts after 1.5
     * seconds and resumes after 2.5 seconds buffered.
     */
    private val liveLoadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                2_500,
                20_000,
                1_500,
                2_500,
            )
        .build()
    /**
     * On-demand variant: it holds 5 to 30 seconds ahead and needs 3 seconds buffered to resume
     * after a stall.
     */
    private val vodLoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            5_000,
            30_000,
            1_500,
            3_000,
        )
        .build()
    /**
     * The codec selector reads this each time decoders are queried. Only setHardwareAcceleration
     * changes it, and that method rebuilds the player so decoders are chosen again.
     */
    private var hardwareEnabled = true
    /**
     * Records which load control the current player was built with. ensurePlayerForContentType
     * compares it with the requested type to decide whether to rebuild.
     */
    private var usingLiveLoadControl = true

    private val _playbackState = MutableStateFlow(PlayerUiState())
    val playbackState: StateFlow<PlayerUiState> = _playbackState.asStateFlow()
    /**
     * With one buffer slot, tryEmit succeeds while a collector is slow. A notice emitted with no
     * collector, or with the slot full, is dropped rather than suspending the caller.
     */
    private val qualityNotices = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val qualityChanges: SharedFlow<String> = qualityNotices

    fun notifyQualityChange(channelName: String) {
        qualityNotices.tryEmit("Sinal instável. Trocando para $channelName.")
    }
    /**
     * Declared before player because the player's initializer calls createPlayer, which registers
     * this listener. Kotlin runs property initializers in order, so a later declaration would
     * still be null at that point.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // isPlaying is read from the player rather than from the event. An earlier error
            // message survives every state except READY, so a failed stream keeps its message
            // through BUFFERING and IDLE.
            _playbackState.value = _playbackState.value.copy(
                isPlaying = player.isPlaying,
                isBuffering = playbackState == Player.STATE_BUFFERING,
                errorMessage = if (playbackState == Player.STATE_READY) null else _playbackState.value.errorMessage,
            )
            // Reaching the end reports the full duration as the position, so the item counts as
            // finished even if the last tick fell a few seconds short.
            if (playbackState == Player.STATE_ENDED) persistWatchProgress(completed = true)
            // The retry happens when handlePlaybackError(error) is invoked.
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _playbackState.value = _playbackState.value.copy(isPlaying = isPlaying)
            // Every pause, stall or stop saves progress; persistWatchProgress itself ignores live
            // content.
            if (!isPlaying) persistWatchProgress()
        }

        override fun onPlayerError(error: PlaybackException) {
            handlePlaybackError(error)
        }
    }
    /**
     * Held in Compose state so views bound to it recompose when setHardwareAcceleration,
     * ensurePlayerForContentType or ensurePlayerReady swap in a new instance. The first instance
     * uses the live load control, which matches the starting value of usingLiveLoadControl.
     */
    var player: ExoPlayer by mutableStateOf(createPlayer(forLive = true))
        private set
    /**
     * The request now playing. startPlaybackWithCurrentUrl and the retry runnable compare it by
     * identity, so a newer request makes pending work for an older one do nothing.
     */
    private var currentRequest: PlaybackRequest? = null
    /**
     * Passed as the first two arguments to XtreamUrlBuilder. playRecording stores an empty pair
     * because file: sources never reach the builder.
     */
    private var currentCredentials: Pair<String, String>? = null

    /**
     * play checks this first; when it returns true, the current playback is stopped and the
     * request is dropped.
     */
    var accessDenied: () -> Boolean = { false }
    var onWatchProgress: WatchProgressCallback? = null
    /**
     * Start of the current continuous buffering in elapsedRealtime, or 0 when not buffering. Each
     * mount sets it to now and the ticker keeps it up to date.
     */
    private var bufferingSince = 0L
    var controlsTimeoutSec: Int = 10

    fun currentPlaybackRequest(): PlaybackRequest? = currentRequest

    /**
     * Decoders are filtered at query time: with hardware disabled, only software-only decoders are
     * offered, and decoder fallback lets a failing decoder give way to the next one in that list.
     * The shared listener is attached here, so every rebuild removes it from the old instance
     * before release.
     */
    private fun createPlayer(forLive: Boolean): ExoPlayer {
        return ExoPlayer.Builder(
            appContext,
            DefaultRenderersFactory(appContext)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                    val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(
                        mimeType,
                        requiresSecureDecoder,
                        requiresTunnelingDecoder,
                    )
                    if (hardwareEnabled) decoders else decoders.filter { it.softwareOnly }
                },
        )
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(appContext, httpDataSourceFactory)))
            .setLoadControl(if (forLive) liveLoadControl else vodLoadControl)
            .build()
            .apply {
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_OFF
                addListener(playerListener)
            }
    }

    /** Settings that act on the player itself; the aspect is set per play by the caller. */
    fun applySettings(settings: PlayerSettings) {
        controlsTimeoutSec = settings.controlsTimeoutSec
        setHardwareAcceleration(settings.hardwareAcceleration)
    }

    /**
     * Rebuilds the player with the same load control, then replays the current request from the
     * saved position. Example: toggling at 95 s into a movie calls play with resumePositionMs
     * 95000, which seeks there on mount. Nothing happens when the flag is unchanged.
     */
    fun setHardwareAcceleration(enabled: Boolean) {
        if (hardwareEnabled == enabled) return
        hardwareEnabled = enabled; val pos = player.currentPosition.coerceAtLeast(0L)
        val req = currentRequest; val creds = currentCredentials
        player.removeListener(playerListener); player.release(); player = createPlayer(usingLiveLoadControl)
        // play runs the access and parental checks again. Because the copy is a new object, any
        // retry still aimed at the old request finds it replaced and does nothing.
        if (req != null && creds != null) play(req.copy(resumePositionMs = pos), creds)
    }

    /**
     * Keeps the existing player when its load control already matches the content type. Otherwise,
     * or after release, it builds a new one and carries over playWhenReady, which is forced to
     * true when coming back from release.
     */
    private fun ensurePlayerForContentType(contentType: ContentType) {
        val wantsLive = contentType == ContentType.LIVE
        if (wantsLive == usingLiveLoadControl && !isReleased) return
        val shouldResume = if (isReleased) true else player.playWhenReady
        if (!isReleased) {
            player.removeListener(playerListener)
            player.release()
        }
        isReleased = false
        usingLiveLoadControl = wantsLive
        player = createPlayer(wantsLive)
        player.playWhenReady = shouldResume
    }

    /**
     * Incremented by every main-thread play and every stopPlayback. A posted play or a mount
     * captures the value and does nothing if it has since moved on.
     */
    private var playbackGeneration = 0L

    /** Descarta o pedido de conteúdo adulto pendente e fecha o prompt de PIN. */
    fun cancelParentalRequest() {
        pendingAdult = null
        parentalPrompt.value = false
    }
    /**
     * Acts only when a request is waiting. It unlocks the guard first, clears the prompt, then
     * sends the saved request and credentials through play again, so the same guard checks run.
     */
    fun allowParentalRequest() {
        val pending = pendingAdult ?: return
        AdultContentGuard.unlock()
        cancelParentalRequest()
        play(pending.first, pending.second)
    }
    private var currentContentType = ContentType.LIVE
    /**
     * Saves on-demand progress, then reschedules itself every 10 seconds until the player is
     * released or live content is playing.
     */
    private val progressSaver = object : Runnable {
        override fun run() {
            persistWatchProgress()
            if (!isReleased && currentContentType != ContentType.LIVE) mainHandler.postDelayed(this, 10_000L)
        }
    }
    /**
     * Recreates a player only after release, and always with the live load control. The mount then
     * calls ensurePlayerForContentType, which switches if the request is on-demand.
     */
    private fun ensurePlayerReady() {
        if (!isReleased) return
        isReleased = false
        usingLiveLoadControl = true
        player = createPlayer(forLive = true)
    }

    fun play(request: PlaybackRequest, credentials: Pair<String, String>) {
        // ExoPlayer must be used on the thread of its application looper, which here is the main
        // looper. A call from another thread is posted to the main thread instead of running
        // inline, so the stops, the generation counter and the mount below all run there. A stop,
        // or a play on the main thread, in between cancels it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val posted = playbackGeneration
            mainHandler.post { if (posted == playbackGeneration) play(request, credentials) }
            return
        }
        if (accessDenied()) {
            stopPlayback()
            return
        }
        AdultContentGuard.onPlaybackSelected(request)
        // stopPlayback clears pendingAdult, so the request is saved only after that call.
        if (AdultContentGuard.requiresPin(request)) {
            stopPlayback()
            pendingAdult = request to credentials
            parentalPrompt.value = true
            return
        }
        // Token monotônico garante que uma montagem assíncrona obsoleta não possa sobrescrevê-la.
        val generation = ++playbackGeneration
        fun mount() {
            if (generation != playbackGeneration) return
        cancelRetry()
        // persistWatchProgress still sees the outgoing request here, so the old item's position is
        // saved before currentRequest is replaced.
        persistWatchProgress()
        ensurePlayerReady()
        currentRequest = request
        currentCredentials = credentials
        currentContentType = request.contentType
        // A new request starts the error handling from the first extension with no retries used.
        retryCount = 0
        extensionRetryIndex = 0
        ensurePlayerForContentType(request.contentType)
        // preservePosition is false, so only the request's own resumePositionMs counts, even when
        // the same content is played again.
        startPlaybackWithCurrentUrl(request, preservePosition = false)
        }
        mount()
    }

    private var pendingAdult: Pair<PlaybackRequest, Pair<String, String>>? = null
    /**
     * Set by play when the guard requires a PIN; cleared by cancelParentalRequest.
     */
    val parentalPrompt = MutableStateFlow(false)

    /**
     * Mounts the request on the current player using extensionRetryIndex. It does nothing when the
     * request has been superseded or the player is released. Retries and message resumes pass
     * preservePosition as true.
     */
    private fun startPlaybackWithCurrentUrl(request: PlaybackRequest, preservePosition: Boolean = true) {
        if (currentRequest !== request || isReleased) return
        // Restarts the buffering clock, so the 45-second stall limit is measured from this mount.
        bufferingSince = SystemClock.elapsedRealtime()
        val credentials = currentCredentials ?: return
        val mediaItem = buildMediaItem(
            url = buildPlaybackUrl(request, credentials, extensionRetryIndex),
            extension = resolveExtension(request, extensionRetryIndex),
        ).buildUpon().setMediaId("${request.contentType}:${request.contentId}").build()
        // Ao remontar o mesmo conteúdo, nunca voltar para antes da posição já reproduzida.
        val restoredPosition = if (
            preservePosition &&
            _playbackState.value.contentId == request.contentId &&
            _playbackState.value.contentType == request.contentType
        ) maxOf(request.resumePositionMs, _playbackState.value.positionMs) else request.resumePositionMs

        player.apply {
            // Example: a retry of the same movie with resumePositionMs 30000, while the state
            // shows 125000, seeks to 125000. Live items are never seeked, and a position of 0
            // leaves the player at its default start.
            stop(); clearMediaItems(); setMediaItem(mediaItem); if (restoredPosition > 0L && request.contentType != ContentType.LIVE) seekTo(restoredPosition)
            val aspectMode = _playbackState.value.aspectMode
            prepare()
            // A mount during a message loads the stream but stays paused until finishMessage
            // resumes it.
            playWhenReady = !pausedForMessage
            applyVideoScalingMode(aspectMode)
            startProgressSaver()
            // The ticker callback is removed before it is posted, so only one chain runs after
            // each mount.
            mainHandler.removeCallbacks(playbackTicker); mainHandler.postDelayed(playbackTicker, 1_000L)
            // Replacing the whole state resets position, duration and any error message; the
            // ticker refills position and duration one second later.
            _playbackState.value = PlayerUiState(
                title = request.title,
                contentId = request.contentId,
                contentType = request.contentType,
                isPlaying = true,
                isBuffering = true,
                aspectMode = aspectMode,
            )
        }
    }

    /**
     * Sets an explicit MIME type from the extension so the media source factory chooses HLS, DASH,
     * TS, MP4 or Matroska handling without reading the URL. m3u is treated as HLS, and an unknown
     * or null extension leaves the type to be inferred.
     */
    private fun buildMediaItem(url: String, extension: String?): MediaItem {
        val builder = MediaItem.Builder().setUri(url)
        when (extension?.lowercase()) {
            "m3u8" -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
            "m3u" -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
            "ts" -> builder.setMimeType(MimeTypes.VIDEO_MP2T)
            "mp4" -> builder.setMimeType(MimeTypes.VIDEO_MP4)
            "mkv" -> builder.setMimeType(MimeTypes.VIDEO_MATROSKA)
            "mpd" -> builder.setMimeType(MimeTypes.APPLICATION_MPD)
        }
        return builder.build()
    }

    private fun buildPlaybackUrl(
        request: PlaybackRequest,
        credentials: Pair<String, String>,
        extensionIndex: Int,
    ): String {
        // A file: source must sit directly in the recordings directory, which is the external one
        // when available and the internal one otherwise. require throws IllegalArgumentException
        // for any other path; an accepted URI is returned as is, without credentials.
        request.directSource?.takeIf { it.startsWith("file:") }?.let {
            val root = appContext.getExternalFilesDir("recordings") ?: File(appContext.filesDir, "recordings")
            require(File(URI(it)).canonicalFile.parentFile == root.canonicalFile)
            return it
        }
        val extension = resolveExtension(request, extensionIndex)
        // Every other source, including direct sources that are not files, goes through
        // XtreamUrlBuilder with the credentials and the extension chosen for this attempt.
        return XtreamUrlBuilder.resolvePlaybackUrl(
            credentials.first,
            credentials.second,
            request.contentId,
            request.contentType,
            extension,
            request.directSource,
        )
    }

    /**
     * Direct sources get a single extension: the request's own, or else one read from the URL.
     * Otherwise the preferred extension comes first, followed by fixed fallbacks, with duplicates
     * removed and the index clamped to the last entry. Example: live with preferred "ts" gives
     * [ts, m3u8], so index 2 still returns m3u8; on-demand with no preference gives [mp4, mkv,
     * m3u8].
     */
    private fun resolveExtension(request: PlaybackRequest, extensionIndex: Int): String? {
        request.directSource?.takeIf { it.isNotBlank() }?.let {
            return request.streamExtension ?: guessExtensionFromUrl(request.directSource)
        }
        val preferred = request.streamExtension?.takeIf { it.isNotBlank() }
        val extensions = when (request.contentType) {
            ContentType.LIVE -> listOfNotNull(preferred, "m3u8", "ts").distinct()
            else -> listOfNotNull(preferred, "mp4", "mkv", "m3u8").distinct()
        }
        return extensions.getOrNull(extensionIndex.coerceAtMost(extensions.lastIndex))
    }

    /**
     * Takes the text after the last dot, ignoring the query. Example: .../movie.mkv?token=1 yields
     * mkv. A URL with no dot yields the whole string, which fails the letters-and-digits check and
     * returns null.
     */
    private fun guessExtensionFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val extension = url.substringBefore('?').substringAfterLast('.')
        return extension.takeIf { it.length in 2..5 && it.all(Char::isLetterOrDigit) }
    }

    /**
     * Live only: returns the title, tagged when the guard marks it restricted, and a URL rebuilt
     * with the ts extension at index 0, whatever extension is playing now. Returns null when no
     * live request is loaded.
     */
    fun recordingSource(): Pair<String, String>? = run {
        val request = currentRequest ?: return null
        if (request.contentType != ContentType.LIVE) return null
        val credentials = currentCredentials ?: return null
        val title = if (AdultContentGuard.isRestricted(request)) "[18+] ${request.title}" else request.title
        title to buildPlaybackUrl(request.copy(streamExtension = "ts"), credentials, 0)
    }

    /**
     * Builds the same ts recording URL for any channel without touching the player or its state.
     */
    fun recordingSourceFor(channel: LiveChannel, credentials: Pair<String, String>): String = buildPlaybackUrl(
        PlaybackRequest(
            contentId = channel.id,
            contentType = ContentType.LIVE,
            title = channel.name,
            streamExtension = "ts",
            directSource = channel.directSource,
        ),
        credentials,
        0,
    )

    /**
     * canonicalFile can throw IOException. The require rejects any path outside the recordings
     * directory and anything that is not an existing regular file. The recording plays as
     * on-demand content, so it can be seeked and its progress saved.
     */
    @Throws(IOException::class)
    fun playRecording(file: File, title: String) {
        val root = appContext.getExternalFilesDir("recordings") ?: File(appContext.filesDir, "recordings")
        require(file.canonicalFile.parentFile == root.canonicalFile && file.isFile)
        play(PlaybackRequest(
            contentId = "recording:${file.name}",
            contentType = ContentType.MOVIE,
            title = title,
            streamExtension = "ts",
            directSource = file.toURI().toString(),
        ), "" to "")
    }

    /**
     * While true, mounts start paused, handlePlaybackError ignores errors and the ticker does not
     * count buffering.
     */
    var pausedForMessage = false
        private set

    /**
     * Returns whether something was loaded and set to play, so the caller can pass it back to
     * finishMessage as the resume flag. Pending retries are cancelled and the buffering display is
     * cleared.
     */
    fun pauseForMessage(): Boolean {
        val result = player.playWhenReady && player.mediaItemCount > 0
        pausedForMessage = true
        cancelRetry()
        player.pause()
        _playbackState.value = _playbackState.value.copy(isPlaying = false, isBuffering = false, bufferingSeconds = 0)
        return result
    }

    fun finishMessage(resume: Boolean) {
        // Cleared first so that a remount inside this method starts playing. Nothing more happens
        // when resume is false or the player is released or empty.
        pausedForMessage = false
        if (resume && !isReleased && player.mediaItemCount > 0) {
            if (player.playerError != null) {
                // O stream falhou durante a mensagem: remonta a mídia em vez de apenas retomar.
                currentRequest?.let { startPlaybackWithCurrentUrl(it) }
            } else {
                player.play()
            }
        }
    }

    fun togglePlayPause() {
        // Branches on isPlaying, so a player that is buffering with playWhenReady set is told to
        // play again rather than paused.
        if (player.isPlaying) player.pause() else player.play()
    }

    fun togglePlayback() = togglePlayPause()

    fun requestPause() = player.pause()

    /**
     * Only the sign matters: any negative value jumps back 10 seconds, and zero or more jumps
     * forward 10 seconds.
     */
    fun skipSeconds(seconds: Int) = if (seconds < 0) seekBackward() else seekForward()

    fun seekForward() { if (currentContentType != ContentType.LIVE) player.seekTo(player.currentPosition + SEEK_INTERVAL_MS) }

    fun seekBackward() { if (currentContentType != ContentType.LIVE) player.seekTo((player.currentPosition - SEEK_INTERVAL_MS).coerceAtLeast(0L)) }

    fun setAspectMode(mode: AspectMode) {
        applyVideoScalingMode(mode)
        _playbackState.value = _playbackState.value.copy(aspectMode = mode)
    }

    // FIT, FILL, ZOOM and back to FIT.
    fun cycleImageMode() = setAspectMode(AspectMode.entries[(_playbackState.value.aspectMode.ordinal + 1) % AspectMode.entries.size])

    /**
     * FIT and FILL both map to scale-to-fit, so at this level only ZOOM differs, cropping the
     * video to fill the surface. A released player is left untouched.
     */
    private fun applyVideoScalingMode(mode: AspectMode) {
        if (isReleased) return
        player.videoScalingMode = when (mode) {
            AspectMode.FIT, AspectMode.FILL -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            AspectMode.ZOOM -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        }
    }

    /**
     * Saves progress and stops both runnables before clearing the request, because
     * persistWatchProgress needs currentRequest. The guard is locked on every stop, including the
     * one play makes before showing the PIN prompt.
     */
    fun stopPlayback() {
        // Bumping the generation cancels any play still posted to the main thread.
        playbackGeneration++
        AdultContentGuard.lock()
        cancelParentalRequest()
        cancelRetry()
        mainHandler.removeCallbacks(playbackTicker)
        persistWatchProgress()
        stopProgressSaver()
        if (isReleased) {
            _playbackState.value = PlayerUiState()
            return
        }
        // Errors from stopping the player are ignored, so the request and the state are still
        // cleared.
        runCatching {
            player.stop()
            player.clearMediaItems()
        }
        currentRequest = null
        currentCredentials = null
        retryCount = 0
        extensionRetryIndex = 0
        _playbackState.value = PlayerUiState()
    }

    /**
     * Starts the extension list and retry count over, then remounts while keeping the furthest
     * known position.
     */
    fun retryPlayback() {
        cancelRetry()
        val request = currentRequest ?: return
        retryCount = 0
        extensionRetryIndex = 0
        startPlaybackWithCurrentUrl(request)
    }

    fun retryCurrent() = retryPlayback()

    /**
     * Unlike stopPlayback, it keeps currentRequest; the next play recreates a player through
     * ensurePlayerReady.
     */
    fun release() {
        cancelRetry()
        mainHandler.removeCallbacks(playbackTicker)
        persistWatchProgress()
        stopProgressSaver()
        // Progress is saved before isReleased is set, because persistWatchProgress skips released
        // players.
        if (isReleased) return
        isReleased = true
        player.removeListener(playerListener)
        player.release()
        _playbackState.value = PlayerUiState()
    }

    /**
     * Example for a catalog stream: extensions at index 0, 1 and 2 are tried at once. Retry 1 then
     * waits 1.2 s and retry 2 waits 2.4 s, each starting again at index 0, so nine loads fail
     * before the message is shown. A direct source has one extension, which gives three loads.
     * retryCount is reset only by play, stopPlayback and retryPlayback.
     */
    private fun handlePlaybackError(error: PlaybackException) {
        // Errors during a message stay on the player; finishMessage sees playerError and remounts.
        if (pausedForMessage) return
        val request = currentRequest ?: return
        // Links diretos usam uma única URL; os demais percorrem as extensões alternativas.
        val maxExtensionRetries = if (request.directSource.isNullOrBlank()) 3 else 1
        if (extensionRetryIndex < maxExtensionRetries - 1) {
            extensionRetryIndex++
            startPlaybackWithCurrentUrl(request); return
        }
        val attempt = retryCount
        if (attempt < MAX_RETRIES) {
            retryCount = attempt + 1
            extensionRetryIndex = 0
            cancelRetry()
            // Does nothing if the request was replaced or the player was released during the
            // delay.
            val runnable = Runnable { if (currentRequest === request && !isReleased) startPlaybackWithCurrentUrl(request) }
            retryTask = runnable
            mainHandler.postDelayed(runnable, RETRY_BASE_DELAY_MS * retryCount)
            return
        }
        // Only the final failure reaches the UI, mapped from the error code to a short message;
        // any other code gets a generic message.
        _playbackState.value = _playbackState.value.copy(
            isPlaying = false,
            isBuffering = false,
            errorMessage = when (error.errorCode) {
                PlaybackException.ERROR_CODE_TIMEOUT -> "Tempo de reprodução esgotado."
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "Falha de conexão com o stream."
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Tempo de reprodução esgotado."
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FAILED -> "Erro ao decodificar o conteúdo."
                else -> "Não foi possível reproduzir o conteúdo."
            },
        )
    }

    /**
     * Only one delayed retry is tracked at a time; cancelRetry removes it from the handler.
     */
    private var retryTask: Runnable? = null
    private var retryCount = 0
    /**
     * Index into the list from resolveExtension for the current attempt.
     */
    private var extensionRetryIndex = 0
    @Volatile private var isReleased = false

    private fun cancelRetry() {
        retryTask?.let(mainHandler::removeCallbacks)
        retryTask = null
    }

    fun seekTo(positionMs: Long) {
        // Clamps to the known duration. While the duration is unknown, ExoPlayer reports a
        // negative value, so the range collapses to 0 and any seek goes to the start.
        if (currentContentType != ContentType.LIVE) player.seekTo(positionMs.coerceIn(0L, player.duration.coerceAtLeast(0L)))
    }

    /**
     * Any pending run is removed first, so repeated mounts never stack two saver chains; live
     * content never schedules one.
     */
    private fun startProgressSaver() {
        mainHandler.removeCallbacks(progressSaver)
        if (currentContentType != ContentType.LIVE) mainHandler.postDelayed(progressSaver, 10_000L)
    }

    private fun stopProgressSaver() = mainHandler.removeCallbacks(progressSaver)

    /**
     * Reports only for unrestricted, non-live content on an unreleased player whose loaded item
     * matches the request. An unknown duration is reported as 0, and nothing is sent when both
     * position and duration are 0 or less. Example: completion with duration 5400000 reports
     * (5400000, 5400000).
     */
    private fun persistWatchProgress(completed: Boolean = false) {
        val request = currentRequest ?: return
        if (AdultContentGuard.isRestricted(request)) return
        if (request.contentType == ContentType.LIVE || isReleased) return
        if (player.currentMediaItem?.mediaId != "${request.contentType}:${request.contentId}") return
        val duration = player.duration.takeIf { it > 0 } ?: 0L
        val position = if (completed && duration > 0L) duration else player.currentPosition
        if (position <= 0L && duration <= 0L) return
        onWatchProgress?.invoke(request, position, duration)
    }

    /**
     * Runs every second after each mount until release, stop, a cleared request or the stall
     * limit; each run copies position, duration and buffered percent into the state.
     */
    private val playbackTicker = object : Runnable {
        override fun run() {
            if (isReleased) return
            if (currentRequest == null) return
            val activelyBuffering = !pausedForMessage && player.playbackState == Player.STATE_BUFFERING
            val now = SystemClock.elapsedRealtime()
            // Mede há quanto tempo o player está em buffering contínuo.
            bufferingSince = if (!activelyBuffering) 0L else bufferingSince.takeIf { it > 0L } ?: now
            // Example: buffering begins at the mount or first tick at t=100000; by t=145000 the
            // window is 45000 and playback is paused. Any tick that finds the player not
            // buffering, or paused for a message, resets the start to 0.
            val bufferingWindow = if (bufferingSince > 0L) now - bufferingSince else 0L
            _playbackState.value = _playbackState.value.copy(
                positionMs = player.currentPosition.coerceAtLeast(0L),
                durationMs = player.duration.coerceAtLeast(0L),
                bufferedPercent = player.bufferedPercentage.coerceIn(0, 100),
                bufferingSeconds = (bufferingWindow / 1_000).toInt(),
            )
            // After 45 seconds of continuous buffering, the player is paused, pending retries are
            // dropped and an error is shown. Returning without reposting stops the ticker until
            // the next mount.
            if (bufferingWindow >= 45_000L) {
                cancelRetry()
                player.pause()
                _playbackState.value = _playbackState.value.copy(
                    isBuffering = false,
                    errorMessage = "O vídeo não avançou por 45 segundos. Tente novamente ou volte para escolher outro conteúdo.",
                )
                return
            }
            mainHandler.postDelayed(this, 1_000L)
        }
    }

    companion object {
        /**
         * Two delayed retries follow the extension fallbacks; each delay is 1.2 s times the retry
         * number.
         */
        private const val MAX_RETRIES = 2
        private const val RETRY_BASE_DELAY_MS = 1_200L
        private const val SEEK_INTERVAL_MS = 10_000L
    }
}
