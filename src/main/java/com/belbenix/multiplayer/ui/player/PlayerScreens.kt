/*
 * Compose screens for video playback: a 16:9 mini player and a fullscreen player, both driven by
 * the playbackState flow of a shared PlayerManager. Both embed ExoPlayerView, which hosts a Media3
 * PlayerView bound to manager.player and applies the current AspectMode through a resize mode, a
 * layer scale and a TextureView matrix. The fullscreen screen keeps its own flags for control
 * visibility and for its channel, EPG and resolution panels. For live content it also reads
 * LiveViewModel.uiState and sends channel, category, quality and EPG requests back to that model.
 * The small helpers at the end format times and cycle or label image modes for both players.
 */
package com.belbenix.multiplayer.ui.player

import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.core.live.LiveResolutionHelper
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.ProgramRecordingDialog
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.programRow
import com.belbenix.multiplayer.ui.components.rememberEpgRecordings
import com.belbenix.multiplayer.ui.live.LiveUiState
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.theme.BackgroundBlack
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary
import com.belbenix.multiplayer.ui.theme.backgroundBlack
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.textSecondary
import kotlinx.coroutines.delay

// Mini player: shows the current channel's video, its buffering or error state
// and a control row; with no content it shows an empty hint when asked to.
@Composable
fun MiniPlayer(
    playerManager: PlayerManager,
    onOpenFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
    showEmpty: Boolean = false,
    emptyText: String = "Selecione um canal"
) {
    // The state, panel actions and context are read before the early return below, so these
    // composable reads run on every composition whichever branch follows.
    val state by playerManager.playbackState.collectAsState()
    val panelActions = LocalPanelActions.current
    val context = LocalContext.current
    // With no content and showEmpty false, nothing at all is emitted, not even the black 16:9 box,
    // so the caller's layout collapses around this slot.
    if (state.contentId.isBlank() && !showEmpty) return
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(BackgroundBlack)
            .clip(RectangleShape)
    ) {
        // The video, its status overlay and the control row appear only when there is a content
        // id; otherwise the else branch shows the Tv icon with the hint text.
        if (state.contentId.isNotBlank()) {
            ExoPlayerView(playerManager, state.aspectMode, Modifier.fillMaxSize())
            // One centred card covers both cases: it appears while buffering or when an error is
            // set, and the error takes priority over the buffering text.
            if (state.isBuffering || state.errorMessage != null) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color(0xDD0C1422))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Example: errorMessage null and bufferingSeconds 4 gives "Carregando · 4s";
                    // any non-null errorMessage replaces that text entirely.
                    Text(
                        text = state.errorMessage ?: "Carregando · ${state.bufferingSeconds}s",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The reload button appears only in the error case, not while merely
                    // buffering, and it calls PlayerManager.retryPlayback.
                    if (state.errorMessage != null) {
                        Button(
                            onClick = playerManager::retryPlayback,
                            modifier = Modifier.appFocusTarget(true),
                        ) { Text("Recarregar") }
                    }
                }
            }
            // The control row is drawn over the bottom of the video on a 55% translucent strip, so
            // the picture stays visible behind it.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(BackgroundBlack.copy(alpha = 0.55f))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title whatever width the three buttons leave, and a long
                // title is cut to one ellipsized line instead of pushing the buttons out.
                Text(
                    text = state.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = BrandWhite,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                // Opens the shared panel named "Gravações" through LocalPanelActions, so the mini
                // player does not need to know how that panel is shown.
                Button(
                    onClick = { panelActions.open("Gravações") },
                    modifier = Modifier.appFocusTarget(true),
                ) { Text("Gravações") }
                // Passes the state snapshot from this composition; the next mode is computed from
                // that snapshot's aspectMode.
                IconButton(
                    onClick = {
                        cycleImageMode(playerManager, context, state)
                    },
                    modifier = Modifier.appFocusTarget(),
                ) {
                    // The content description names the current mode, so a screen reader hears the
                    // active fit before the toggle action.
                    Icon(
                        imageVector = Icons.Default.AspectRatio,
                        contentDescription = "Imagem: ${imageModeLabel(state.aspectMode)}. Alternar ajuste",
                        tint = BrandWhite,
                    )
                }
                // Only hands control to the caller; this composable does not change playback when
                // going fullscreen.
                IconButton(
                    onClick = onOpenFullscreen,
                    modifier = Modifier.appFocusTarget(true),
                ) {
                    Icon(
                        imageVector = Icons.Default.Fullscreen,
                        contentDescription = "Player em tela cheia",
                        tint = BrandWhite,
                    )
                }
            }
        } else {
            // Empty state: shown only when showEmpty is true and no content id is set, because the
            // early return handles the other blank case.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.Tv, null, tint = BrandWhite.copy(alpha = 0.5f), modifier = Modifier.padding(bottom = 8.dp))
                Text(emptyText, color = BrandWhite)
                Text(
                    "Pressione OK no controle para reproduzir",
                    style = MaterialTheme.typography.bodySmall,
                    color = BrandWhite.copy(alpha = 0.55f),
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

// Switches to the next image fit mode and tells the user which one is active.
private fun cycleImageMode(
    manager: PlayerManager,
    context: Context,
    state: PlayerManager.PlayerUiState,
) {
    // Example: FIT gives FILL, and the toast then reads "Imagem: Preencher"; a third press from
    // ZOOM goes back to FIT.
    val next = nextImageMode(state.aspectMode)
    manager.setAspectMode(next)
    Toast.makeText(context, "Imagem: ${imageModeLabel(next)}", Toast.LENGTH_SHORT).show()
}

// Fullscreen player with auto-hiding controls, D-pad handling and, for live content,
// channel, EPG and resolution panels.
@Composable
fun FullscreenPlayerScreen(
    playerManager: PlayerManager,
    onBack: () -> Unit,
    stopOnExit: Boolean = true,
    liveViewModel: LiveViewModel? = null
) {
    // Panel actions are taken here but the later code of this screen does not use them.
    val panelActions = LocalPanelActions.current
    val context = LocalContext.current
    val playbackState by playerManager.playbackState.collectAsState()
    // liveState is null when no LiveViewModel is passed; then the channel list, the EPG line and
    // both side panels have nothing to show.
    val liveState = liveViewModel?.uiState?.collectAsState()?.value
    var controlsVisible by remember { mutableStateOf(true) }
    var interactionTick by remember { mutableStateOf(0) }
    var showChannelPanel by remember { mutableStateOf(false) }
    var showEpgPanel by remember { mutableStateOf(false) }
    
    // The cast requires the application class to be MultiPlayerApplication; any other Application
    // type makes it throw a ClassCastException.
    val appContainer = (LocalContext.current.applicationContext as MultiPlayerApplication).container
    val appointments by appContainer.watchAppointments.items.collectAsState()
    val accountState by appContainer.authRepository.observeAccountInfo().collectAsState(initial = null)
    // EPG recordings are only composed while the EPG panel is open; otherwise programRow would get
    // an empty list, but that row is not shown then anyway.
    val epgRecordings =
        if (showEpgPanel) rememberEpgRecordings() else emptyList()
    // A non-null value here opens the recording dialog at the end of the screen; dismissing it
    // sets the value back to null.
    var appointmentProgram by remember { mutableStateOf<EpgProgram?>(null) }
    var showResolutionMenu by remember { mutableStateOf(false) }

    // firstControlFocus is attached to the "Canais" button for live content and to Play/Pause
    // otherwise; focusRequester sits on the root Box that receives the raw key events.
    val firstControlFocus = remember { FocusRequester() }
    val focusRequester = remember { FocusRequester() }

    val isLive = playbackState.contentType == ContentType.LIVE
    // Picks the programme flagged isNow, else the first one listed. Example: programmes [A,
    // B(isNow), C] give B; with no isNow flag A is used; a non-Success EPG state gives null.
    val currentProgram =
        liveState?.epgState?.let { epg ->
            (epg as? UiState.Success<List<EpgProgram>>)?.data?.run {
                firstOrNull { it.isNow } ?: firstOrNull()
            }
        }
    // Only a Success channel state yields channels; loading, error or a missing view model all
    // give an empty list, so stepChannel then does nothing.
    val channels =
        (liveState?.channelsState as? UiState.Success<List<LiveChannel>>)?.data.orEmpty()
    val currentChannel =
        channels.firstOrNull { it.id == playbackState.contentId }
            ?: playbackState.contentId.takeIf { it.isNotBlank() }?.let {
                LiveChannel(it, playbackState.title, null, null, null, null, null)
            }
    // Remembered on the channel and the list, so the variant lookup runs again only when one of
    // them changes, not on every position or buffering update.
    val qualityVariants =
        remember(currentChannel, channels) {
            currentChannel?.let { LiveResolutionHelper.variantsFor(it, channels) } ?: emptyList()
        }

    // Bumping interactionTick restarts the auto-hide effect, because the tick is one of its keys,
    // so every call pushes the hide timeout back.
    fun revealControls() {
        controlsVisible = true
        interactionTick++
    }

    // Live content is always paused on exit; on-demand content is paused only when stopOnExit is
    // true. onBack runs in every case after that.
    fun exitPlayer() {
        if (stopOnExit) {
            playerManager.requestPause()
        } else if (playbackState.contentType == ContentType.LIVE) {
            playerManager.requestPause()
        }
        onBack()
    }

    // Moves to the neighbouring channel in the current category, wrapping around at both ends.
    fun stepChannel(direction: Int) {
        if (channels.isEmpty()) return

        // When the playing id is not in the list, index 0 is assumed. Example with 5 channels at
        // index 0: direction 1 gives 1, and direction -1 gives (0 - 1 + 5) % 5 = 4.
        val currentIndex = channels.indexOfFirst { it.id == playbackState.contentId }
            .takeIf { it >= 0 }
            ?: 0

        // Any direction that is not positive, zero included, steps backwards.
        val targetIndex = when {
            direction > 0 -> (currentIndex + 1) % channels.size
            else -> (currentIndex - 1 + channels.size) % channels.size
        }

        // Only asks the view model to switch; the playing id, and so the next step's start index,
        // changes when the new playback state arrives.
        liveViewModel?.selectChannel(channels[targetIndex])
    }

    // Back closes the open panel first and only then leaves the player.
    val dispatchBack: () -> Unit = {
        when {
            // Only one layer closes per back press, in this order: resolution menu, then channel
            // panel, then EPG panel; exitPlayer is reached only when all three are closed.
            showResolutionMenu -> showResolutionMenu = false
            showChannelPanel -> showChannelPanel = false
            showEpgPanel -> showEpgPanel = false
            else -> {
                exitPlayer()
            }
        }
    }

    // Registers the screen's back handling; the channel side panel adds its own handler, which
    // takes precedence while it is enabled.
    BackHandler(onBack = dispatchBack)

    // Auto-hide controls after timeout
    LaunchedEffect(interactionTick, controlsVisible, showChannelPanel, showEpgPanel, showResolutionMenu) {
        // No timer runs while the controls are hidden or a panel or menu is open, so controls stay
        // visible while the user works in a panel.
        if (!controlsVisible || showChannelPanel || showEpgPanel || showResolutionMenu) return@LaunchedEffect
        // The setting is clamped to 3–30 seconds: 60 becomes 30 s and 1 becomes 3 s. When any key
        // changes, this coroutine is cancelled and the wait starts again.
        delay(playerManager.controlsTimeoutSec.coerceIn(3, 30) * 1000L)
        controlsVisible = false
    }

    // Focus the appropriate control when controls visibility changes
    LaunchedEffect(controlsVisible, isLive, showChannelPanel, showEpgPanel, showResolutionMenu) {
        if (showChannelPanel || showEpgPanel || showResolutionMenu) return@LaunchedEffect
        // interactionTick is 0 only before the first interaction, so on first display the root
        // keeps focus instead of a control taking it.
        if (controlsVisible && interactionTick > 0) {
            // The delay lets the controls overlay compose so its requester is attached.
            // requestFocus throws when the requester has no attached node, and the catch ignores
            // that case.
            delay(200)
            try { firstControlFocus.requestFocus() } catch (_: Throwable) { }
        } else {
            // When the controls hide, focus goes back to the root Box so the next D-pad press
            // still reaches onPreviewKeyEvent.
            delay(50)
            try { focusRequester.requestFocus() } catch (_: Throwable) { }
        }
    }

    // Keep root focused initially for key events
    LaunchedEffect(Unit) {
        // The short delay lets the root Box attach its focus node before focus is requested on
        // first composition.
        delay(100)
        try { focusRequester.requestFocus() } catch (_: Throwable) { }
    }

    DisposableEffect(context) {
        // The cast requires the composition's context to be an Activity; any other Context makes
        // it throw.
        val activity = context as Activity
        val window = activity.window
        // Lays the content out edge to edge and hides the status and navigation bars; a swipe
        // shows them only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Undoes both changes when the screen leaves composition or the context changes, so other
        // screens get their system bars and insets back.
        onDispose {
            controller.show(WindowInsetsCompat.Type.systemBars())
            WindowCompat.setDecorFitsSystemWindows(window, true)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundBlack)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Channel up and down are handled only for live content and are always
                    // consumed. CHANNEL_UP moves forward, because it maps to direction 1.
                    val isLiveChannelNav = isLive && (
                        event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
                            event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                    )
                    if (isLiveChannelNav) {
                        stepChannel(
                            direction = if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_CHANNEL_UP) 1 else -1
                        )
                        true
                    } else {
                        // DPAD_CENTER is also checked through the native key code, alongside the
                        // Compose DirectionCenter and Enter keys.
                        val isSelect = event.key == Key.DirectionCenter || event.key == Key.Enter || event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        val isControlKey = event.key == Key.DirectionLeft || event.key == Key.DirectionRight ||
                                event.key == Key.DirectionUp || event.key == Key.DirectionDown || isSelect

                        // While the controls are visible, every arrow or select press restarts the
                        // hide timer.
                        if (controlsVisible && isControlKey) {
                            interactionTick++
                        }

                        // When the controls are hidden, the first arrow or select press only
                        // reveals them and is consumed, so it neither moves focus nor clicks
                        // anything.
                        if (!controlsVisible && isControlKey) {
                            revealControls()
                            true
                        } else {
                            // A visible-controls press returns false so normal focus movement and
                            // clicks go on. A select press with the channel panel closed also
                            // calls revealControls, which bumps the tick again.
                            if (controlsVisible && isSelect && !showChannelPanel) {
                                revealControls()
                            }
                            false
                        }
                    }
                } else {
                    // Key-up and other event types are never consumed, so the child views still
                    // get them.
                    false
                }
            }
    ) {
        // Exo Player View wrapper
        ExoPlayerView(manager = playerManager, mode = playbackState.aspectMode, modifier = Modifier.fillMaxSize())

        // Tapping anywhere reveals the controls
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(controlsVisible) {
                    // A transparent full-size layer catches taps anywhere over the video.
                    // pointerInput is keyed on controlsVisible, so the detector restarts when
                    // visibility flips.
                    detectTapGestures(
                        onTap = {
                            revealControls()
                        }
                    )
                }
        )

        // Buffering overlay
        if (playbackState.isBuffering && playbackState.errorMessage == null) {
            // Drawn only when there is no error, so the buffering card and the error card never
            // appear together.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xDD101B2B), RoundedCornerShape(16.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                CircularProgressIndicator()
                Text("Carregando vídeo · ${playbackState.bufferingSeconds}s", color = Color.White)
                // The preload percentage is shown only for on-demand content with a known
                // duration; live streams and unknown durations leave it out.
                if (!isLive && playbackState.durationMs > 0L) {
                    Text("Pré-carregado: ${playbackState.bufferedPercent}%", color = Color.White)
                }
                // The exit button gets auto focus, so on a remote OK leaves a stalled stream
                // without first opening the controls.
                Button(
                    onClick = {
                        exitPlayer()
                    },
                    modifier = Modifier.appFocusTarget(autoFocus = true)
                ) {
                    Text("Sair")
                }
            }
        }

        // Error overlay
        if (playbackState.errorMessage != null) {
            // The error card offers PlayerManager.retryCurrent, unlike the mini player, which uses
            // retryPlayback; the retry also reveals the controls.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(backgroundBlack.copy(alpha = 0.85f))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The enclosing branch checked errorMessage != null, so the assertion holds for
                // this composition.
                Text(playbackState.errorMessage!!, color = brandWhite)
                Button(
                    onClick = {
                        playerManager.retryCurrent()
                        revealControls()
                    },
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .appFocusTarget(autoFocus = true),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text("Tentar novamente")
                }
            }
        }

        // Controls overlay
        if (controlsVisible) {
            Text(
                text = playbackState.title,
                color = brandWhite,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(20.dp)
                    .background(backgroundBlack.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            )

            // Bottom gradient scrim and playback controls
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xF0080D16))))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // On-demand only. Example: positionMs 75 000 with durationMs 0 shows "00:01:15 /
                // Duração indisponível", and no seek bar is drawn, because it needs a positive
                // duration.
                if (!isLive) {
                    val durationMs = playbackState.durationMs
                    val durationText = if (durationMs > 0L) {
                        formatPlaybackTime(durationMs)
                    } else {
                        "Duração indisponível"
                    }
                    Text(
                        text = "${formatPlaybackTime(playbackState.positionMs)} / $durationText",
                        color = Color.White
                    )
                    if (durationMs > 0L) {
                        // Seeking goes straight to PlayerManager.seekTo, and revealControls is
                        // passed along as the fourth argument.
                        PlaybackSeekBar(
                            playbackState.positionMs,
                            durationMs,
                            playerManager::seekTo,
                            ::revealControls
                        )
                    }
                }

                if (isLive) {
                    // Example: a programme from 20:00 to 21:00 titled News shows "20:00 - 21:00  ·
                    // News"; with no programme the line reads "EPG indisponível".
                    Text(
                        text = currentProgram?.let { "${it.startTimeLabel} - ${it.endTimeLabel}  ·  ${it.title}" } ?: "EPG indisponível",
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = brandWhite,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                // The quality row appears only for live content with the menu open and at least
                // one variant; the menu flag alone shows nothing.
                if (isLive && showResolutionMenu && qualityVariants.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkmark shows only when automaticQuality is exactly true; a null
                        // liveState shows the plain label.
                        PlayerControlButton(
                            onClick = { liveViewModel?.toggleAutomaticQuality() },
                            label = if (liveState?.automaticQuality == true) "Automático ✓" else "Automático"
                        )
                        // Each variant is a separate channel. Choosing one switches to that
                        // channel through the view model and closes the menu. The highlighted
                        // button is the variant whose channel id matches the playing id.
                        qualityVariants.forEach { option ->
                            val isCurrent = option.channel.id == playbackState.contentId
                            PlayerControlButton(
                                onClick = {
                                    liveViewModel?.selectChannel(option.channel)
                                    revealControls()
                                    showResolutionMenu = false
                                },
                                label = option.label,
                                prominent = isCurrent,
                                active = isCurrent
                            )
                        }
                    }
                }

                // Horizontal scrolling keeps every button reachable when the row is wider than the
                // screen, for example with seven live buttons on a narrow display.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PlayerControlButton(
                        onClick = {
                            revealControls()
                            exitPlayer()
                        },
                        label = "Voltar",
                        icon = Icons.AutoMirrored.Filled.ArrowBack,
                    )

                    if (isLive) {
                        // Live content cycles modes through PlayerManager.cycleImageMode with no
                        // toast, while on-demand content sets each mode directly with the three
                        // buttons further down.
                        PlayerControlButton(
                            onClick = {
                                playerManager.cycleImageMode()
                                revealControls()
                            },
                            label = imageModeLabel(playbackState.aspectMode),
                            icon = Icons.Filled.AspectRatio
                        )
                        PlayerControlButton(
                            onClick = {
                                revealControls()
                                stepChannel(direction = -1)
                            },
                            label = "Canal anterior",
                            icon = Icons.Filled.KeyboardArrowLeft
                        )
                        PlayerControlButton(
                            onClick = {
                                revealControls()
                                stepChannel(direction = 1)
                            },
                            label = "Próximo canal",
                            icon = Icons.Filled.KeyboardArrowRight
                        )
                        // The channel panel toggles and closes the EPG panel and the resolution
                        // menu, so only one of the three is open. This button holds
                        // firstControlFocus, so it gets focus when the controls reappear.
                        PlayerControlButton(
                            onClick = {
                                revealControls()
                                showResolutionMenu = false
                                showEpgPanel = false
                                showChannelPanel = !showChannelPanel
                            },
                            label = "Canais",
                            icon = Icons.AutoMirrored.Filled.List,
                            focusRequester = firstControlFocus,
                            prominent = true,
                            active = showChannelPanel
                        )
                        // Nothing opens unless the current channel has an epgChannelId; that null
                        // check also proves currentChannel is non-null for the id passed to
                        // openEpg.
                        PlayerControlButton(
                            onClick = {
                                revealControls()
                                if (currentChannel?.epgChannelId != null) {
                                    showChannelPanel = false
                                    showResolutionMenu = false
                                    showEpgPanel = true
                                    liveViewModel?.openEpg(currentChannel.id)
                                }
                            },
                            label = "EPG",
                            icon = Icons.AutoMirrored.Filled.List,
                            active = showEpgPanel
                        )
                        PlayerControlButton(
                            onClick = {
                                revealControls()
                                showChannelPanel = false
                                showEpgPanel = false
                                showResolutionMenu = !showResolutionMenu
                            },
                            label = "Resolução",
                            icon = Icons.Filled.HighQuality,
                            prominent = showResolutionMenu,
                            active = showResolutionMenu
                        )
                    } else {
                        PlayerControlButton(
                            onClick = {
                                playerManager.skipSeconds(-10)
                                revealControls()
                            },
                            label = "-10s",
                            icon = Icons.Filled.Replay10
                        )
                        // The label and icon follow isPlaying from the last emitted state. This
                        // button holds firstControlFocus for on-demand content.
                        PlayerControlButton(
                            onClick = {
                                playerManager.togglePlayback()
                                revealControls()
                            },
                            label = if (playbackState.isPlaying) "Pausar" else "Play",
                            icon = if (playbackState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            focusRequester = firstControlFocus,
                            prominent = true
                        )
                        PlayerControlButton(
                            onClick = {
                                playerManager.skipSeconds(10)
                                revealControls()
                            },
                            label = "+10s",
                            icon = Icons.Filled.Forward10
                        )
                        // All three fit buttons set the mode directly, and the button matching the
                        // current mode is marked active.
                        PlayerControlButton(
                            onClick = {
                                playerManager.setAspectMode(AspectMode.FIT)
                                revealControls()
                            },
                            label = "Ajustar",
                            active = playbackState.aspectMode == AspectMode.FIT
                        )
                        PlayerControlButton(
                            onClick = {
                                playerManager.setAspectMode(AspectMode.FILL)
                                revealControls()
                            },
                            label = "Preencher",
                            active = playbackState.aspectMode == AspectMode.FILL
                        )
                        PlayerControlButton(
                            onClick = {
                                playerManager.setAspectMode(AspectMode.ZOOM)
                                revealControls()
                            },
                            label = "Zoom",
                            active = playbackState.aspectMode == AspectMode.ZOOM
                        )
                    }
                }
            }
        }

        // The side panel needs both the view model and its state; it takes the left 42% of the
        // width over the video.
        if (isLive && showChannelPanel && liveViewModel != null && liveState != null) {
            LiveChannelSidePanel(
                state = liveState,
                model = liveViewModel,
                onBack = { showChannelPanel = false },
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth(0.42f)
                    .fillMaxHeight()
            )
        }

        // The EPG panel takes the right 48% and reads the same epgState as the one-line programme
        // summary, so both show the same data.
        if (isLive && showEpgPanel && liveState != null) {
            Column(
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .fillMaxWidth(0.48f)
                        .background(Color(0xF0101723))
                        .padding(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This button closes the panel and gets auto focus when the panel opens, so a
                // remote lands inside the panel.
                TextButton(
                    onClick = { showEpgPanel = false },
                    modifier = Modifier.appFocusTarget(autoFocus = true)
                ) {
                    Text("Programação")
                }
                Text(
                    "Guia de programação",
                    color = brandWhite,
                    style = MaterialTheme.typography.titleMedium
                )
                val programList =
                    (liveState.epgState as? UiState.Success<List<EpgProgram>>)?.data.orEmpty()
                // The empty message is shown above the LazyColumn, which is still composed with no
                // items.
                if (programList.isEmpty()) {
                    Text(
                        "Programação não disponibilizada pelo servidor.",
                        color = textSecondary
                    )
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Premium is true only when account info has loaded and reports premium; a
                    // null account counts as not premium. Picking a programme stores it in
                    // appointmentProgram, which opens the dialog.
                    items(programList) { programItem ->
                        programRow(
                            item = programItem,
                            currentChannel = currentChannel,
                            isPremium = accountState?.isPremium() == true,
                            existingRecordings = epgRecordings,
                            existingAppointments = appointments,
                            setSelectedForProgram = { appointmentProgram = it }
                        )
                    }
                }
            }
        }

        // The dialog is shown only when both a programme is selected and a channel is known;
        // without a channel the selection stays set but nothing appears.
        appointmentProgram?.let { selectedProgram ->
            currentChannel?.let { channelForDialog ->
                ProgramRecordingDialog(
                    program = selectedProgram,
                    channel = channelForDialog,
                    onDismiss = { appointmentProgram = null }
                )
            }
        }
    }
}

/**
 * Side panel with two lists in one place: categories and the channels of the selected category.
 * showChannels picks which list is shown, starting with channels; picking a category switches back
 * to the channel list.
 */
@Composable
private fun LiveChannelSidePanel(
    state: LiveUiState,
    model: LiveViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var showChannels by remember { mutableStateOf(true) }
    val firstFocus = remember { FocusRequester() }

    val categories = when (val categoryState = state.categoriesState) {
        is UiState.Success -> categoryState.data
        else -> emptyList()
    }
    val channels = when (val channelState = state.channelsState) {
        is UiState.Success -> channelState.data
        else -> emptyList()
    }
    // Falls back to "Canais" when categories have not loaded or the selected id is not among them.
    val selectedCategoryName = remember(state.categoriesState, state.selectedCategoryId) {
        categories.firstOrNull { it.id == state.selectedCategoryId }?.name ?: "Canais"
    }

    // The id of the first row in the visible list; null when that list is empty, which stops the
    // focus effect below.
    val firstItemId = if (showChannels) channels.firstOrNull()?.id else categories.firstOrNull()?.id

    // Enabled only in channel mode, so back goes from channels to categories. In category mode
    // this handler is disabled and back reaches the screen's dispatchBack, which closes the panel.
    BackHandler(enabled = showChannels) {
        showChannels = false
    }

    // Runs again on each switch between lists and whenever the first row changes. The 80 ms delay
    // lets the LazyColumn attach the first row's requester, and any failure is swallowed by
    // runCatching.
    LaunchedEffect(showChannels, firstItemId) {
        if (firstItemId == null) return@LaunchedEffect
        delay(80)
        runCatching { firstFocus.requestFocus() }
    }

    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.88f))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showChannels) {
                FocusableSurface(
                    onClick = { showChannels = false },
                    contentPadding = 8.dp,
                ) {
                    Text("CATEGORIAS", color = BrandWhite, fontWeight = FontWeight.Bold)
                }
            } else {
                Text("Categorias", color = BrandWhite, fontWeight = FontWeight.Bold)
            }

            FocusableSurface(onClick = onBack, contentPadding = 8.dp) {
                Text("FECHAR", color = BrandWhite, fontWeight = FontWeight.Bold)
            }
        }

        if (!showChannels) {
            when (val categoryState = state.categoriesState) {
                is UiState.Success -> LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The first category is matched by id against firstItemId, because only that
                    // row holds firstFocus.
                    items(categoryState.data, key = { it.id }) { category ->
                        FocusableSurface(
                            onClick = {
                                model.selectCategory(category.id)
                                showChannels = true
                            },
                            focusRequester = if (category.id == firstItemId) firstFocus else null,
                        ) {
                            Column {
                                Text(category.name, color = BrandWhite)
                                if (state.selectedCategoryId == category.id) {
                                    Text("Selecionada", style = MaterialTheme.typography.labelSmall, color = TextSecondary)
                                }
                            }
                        }
                    }
                }

                is UiState.Loading -> Text("Carregando...", color = TextSecondary)
                is UiState.Error -> Text(categoryState.message, color = MaterialTheme.colorScheme.primary)
                else -> Text("Sem categorias", color = TextSecondary)
            }
        } else {
            Text(selectedCategoryName, color = TextSecondary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 6.dp))
            when (val channelState = state.channelsState) {
                is UiState.Success -> LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The key joins index and id, so the same channel id listed twice still gives
                    // unique keys; LazyColumn throws on duplicate keys.
                    itemsIndexed(channelState.data, key = { index, item -> "$index-${item.id}" }) { index, channel ->
                        FocusableSurface(
                            onClick = {
                                model.selectChannel(channel.id)
                            },
                            focusRequester = if (index == 0) firstFocus else null,
                        ) {
                            Text(channel.name, color = BrandWhite)
                        }
                    }
                }

                is UiState.Loading -> Text("Carregando canais...", color = TextSecondary)
                is UiState.Error -> Text(channelState.message, color = MaterialTheme.colorScheme.primary)
                else -> Text("Sem canais", color = TextSecondary)
            }
        }
    }
}

/**
 * Button for the player's control rows. It reports its own focus through onFocusChanged and takes
 * a colour from focus, active and prominent. The click ripple is turned off, so the background and
 * border alone show focus.
 */
@Composable
private fun PlayerControlButton(
    onClick: () -> Unit,
    label: String,
    icon: ImageVector? = null,
    focusRequester: FocusRequester? = null,
    prominent: Boolean = false,
    active: Boolean = false,
    compact: Boolean = false,
) {
    var isFocused by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(14.dp)
    // Highlighted when focused or marked active; prominent buttons get the full primary colour.
    val highlighted = isFocused || active
    // Example: a prominent button that is focused or active gets the full primary colour; a plain
    // one in the same state gets primary at 45% alpha; otherwise it is transparent.
    val bg = if (prominent && highlighted) {
        MaterialTheme.colorScheme.primary
    } else if (highlighted) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
    } else {
        Color.Transparent
    }
    // Icon sizes: compact and prominent 30 dp, compact 24 dp, prominent 34 dp, otherwise 26 dp.
    val iconSize = if (compact && prominent) 30.dp else if (compact) 24.dp else if (prominent) 34.dp else 26.dp

    Column(
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(shape)
            .background(bg)
            .border(if (isFocused) 2.dp else 0.dp, if (isFocused) brandWhite else Color.Transparent, shape)
            .onFocusChanged { isFocused = it.isFocused }
            .appFocusTarget()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 4.dp else 8.dp),
      verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(iconSize), tint = brandWhite)
        }
        Text(
            label,
            style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
            color = brandWhite,
            modifier = Modifier.padding(top = if (compact) 1.dp else 2.dp)
        )
    }
}

/**
 * Hosts a Media3 PlayerView inside Compose and maps AspectMode to the view's resize mode. For ZOOM
 * it also scales the whole box by 1.25 and the texture by 1.1 around its centre, with clipToBounds
 * keeping the enlarged picture inside the slot.
 */
@Composable
private fun ExoPlayerView(
    manager: PlayerManager,
    mode: AspectMode,
    modifier: Modifier = Modifier
) {
    val resizeMode = when (mode) {
        AspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        AspectMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        AspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    val scale = when (mode) {
        AspectMode.ZOOM -> 1.25f
        else -> 1f
    }

    Box(
        modifier = modifier
            .clipToBounds()
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The player is read once per composition and compared by identity in update, so a new
        // player instance from the manager is picked up.
        val player = manager.player
        AndroidView(
            factory = { ctx ->
                (LayoutInflater.from(ctx)
                    .inflate(R.layout.view_player_texture, null, false) as PlayerView)
                    .apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        useController = false
                        isFocusable = false
                        isFocusableInTouchMode = false
                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        keepScreenOn = true
                        this.player = player
                        this.resizeMode = resizeMode
                    }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { view ->
                view.player = null
            },
            update = { playerView ->
                if (playerView.player !== player) {
                    // The player is only reassigned when it is a different instance, so an
                    // ordinary recomposition does not reattach the same player.
                    playerView.player = player
                }
                playerView.keepScreenOn = true
                playerView.resizeMode = resizeMode
                playerView.requestLayout()
                playerView.invalidate()

                // The texture surface may not exist yet; retry once the view has been posted.
                val textureView = playerView.videoSurfaceView as? TextureView
                textureView?.let { applyTextureAspect(it, mode) } ?: run {
                    // If the surface still is not a TextureView after the posted frame, the matrix
                    // is not applied in this update.
                    playerView.post {
                        (playerView.videoSurfaceView as? TextureView)?.let { tv ->
                            applyTextureAspect(tv, mode)
                        }
                    }
                }
            }
        )
    }
}

/**
 * Sets the TextureView's transform for the mode: identity for FIT and FILL, a 1.1 scale for ZOOM.
 */
private fun applyTextureAspect(textureView: TextureView, mode: AspectMode) {
    val w = textureView.width.toFloat()
    val h = textureView.height.toFloat()
    // Before layout the view has zero size, so the call posts itself again and keeps doing so
    // until the view has been measured.
    if (w <= 0f || h <= 0f) {
        textureView.post { applyTextureAspect(textureView, mode) }
        return
    }
    val matrix = Matrix()
    when (mode) {
        AspectMode.FIT -> matrix.reset()
        AspectMode.FILL -> matrix.reset()
        // The pivot is the view's centre. Example: a 1920×1080 view scales about (960, 540), so
        // the picture grows evenly toward all four edges.
        AspectMode.ZOOM -> matrix.setScale(1.1f, 1.1f, w / 2f, h / 2f)
    }
    textureView.setTransform(matrix)
    textureView.invalidate()
}

/**
 * Negative input counts as zero, and hours never wrap. Example: 3 725 000 ms is 3725 s, which is 1
 * h 2 min 5 s, giving "01:02:05"; 100 hours gives "100:00:00".
 */
private fun formatPlaybackTime(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds / 60L) % 60L
    val seconds = totalSeconds % 60L
    return "%02d:%02d:%02d".format(hours, minutes, seconds)
}

/**
 * The fit cycle used by both players: FIT, then FILL, then ZOOM, then back to FIT.
 */
internal fun nextImageMode(mode: AspectMode): AspectMode {
    return when (mode) {
        AspectMode.FIT -> AspectMode.FILL
        AspectMode.FILL -> AspectMode.ZOOM
        AspectMode.ZOOM -> AspectMode.FIT
    }
}

/**
 * The labels used in the toast, the live mode button and the mini player's content description.
 */
private fun imageModeLabel(mode: AspectMode): String {
    return when (mode) {
        AspectMode.FIT -> "Ajustar"
        AspectMode.FILL -> "Preencher"
        AspectMode.ZOOM -> "Zoom"
    }
}
