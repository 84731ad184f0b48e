package com.belbenix.multiplayer.ui.player

import android.app.Activity
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.core.live.LiveResolutionHelper
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.ProgramRecordingDialog
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.rememberEpgRecordings
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.theme.backgroundBlack
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.textSecondary
import kotlinx.coroutines.delay

// Fullscreen player with auto-hiding controls, D-pad handling and, for live content,
// channel, EPG and resolution panels.
@Composable
fun FullscreenPlayerScreen(
    playerManager: PlayerManager,
    onBack: () -> Unit,
    stopOnExit: Boolean = true,
    liveViewModel: LiveViewModel? = null
) {
    val panelActions = LocalPanelActions.current
    val context = LocalContext.current
    val playbackState by playerManager.playbackState.collectAsState()
    // Null when no LiveViewModel is given; the channel and EPG panels then never show.
    val liveState = liveViewModel?.uiState?.collectAsState()?.value
    var controlsVisible by remember { mutableStateOf(true) }
    // Bumped on each interaction; the auto-hide effect is keyed on it, so every bump restarts the
    // countdown.
    var interactionTick by remember { mutableStateOf(0) }
    var showChannelPanel by remember { mutableStateOf(false) }
    var showEpgPanel by remember { mutableStateOf(false) }
    
    val appContainer = (LocalContext.current.applicationContext as MultiPlayerApplication).container
    val appointments by appContainer.watchAppointments.items.collectAsState()
    // Stays null until the account flow emits, so programs are treated as non-premium until then.
    val accountState by appContainer.authRepository.observeAccountInfo().collectAsState(initial = null)
    // Recordings are gathered only while the EPG panel is open; otherwise the rows get an empty
    // list.
    val epgRecordings =
        if (showEpgPanel) rememberEpgRecordings() else emptyList()
    var appointmentProgram by remember { mutableStateOf<EpgProgram?>(null) }
    var showResolutionMenu by remember { mutableStateOf(false) }

    val firstControlFocus = remember { FocusRequester() }
    val focusRequester = remember { FocusRequester() }

    // Live mode follows the playing content type, not whether a LiveViewModel was passed.
    val isLive = playbackState.contentType == ContentType.LIVE
    // The program marked as airing now, else the first listed; null unless the EPG loaded
    // successfully.
    val currentProgram =
        liveState?.epgState?.let { epg ->
            (epg as? UiState.Success<List<EpgProgram>>)?.data?.run {
                firstOrNull { it.isNow } ?: firstOrNull()
            }
        }
    val channels =
        (liveState?.channelsState as? UiState.Success<List<LiveChannel>>)?.data.orEmpty()
    // Prefers the loaded channel with the playing id; otherwise a minimal channel built from the
    // playback id and title, or null when the id is blank.
    val currentChannel =
        channels.firstOrNull { it.id == playbackState.contentId }
            ?: playbackState.contentId.takeIf { it.isNotBlank() }?.let {
                LiveChannel(it, playbackState.title, null, null, null, null, null)
            }
    // Variants are recomputed only when the current channel or the channel list changes.
    val qualityVariants =
        remember(currentChannel, channels) {
            currentChannel?.let { LiveResolutionHelper.variantsFor(it, channels) } ?: emptyList()
        }

    fun revealControls() {
        controlsVisible = true
        interactionTick++
    }

    // Live playback is always paused on exit; on-demand playback keeps running only when
    // stopOnExit is false.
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

        // A channel missing from the list counts as index 0, so next goes to index 1 and previous
        // goes to the last channel.
        val currentIndex = channels.indexOfFirst { it.id == playbackState.contentId }
            .takeIf { it >= 0 }
            ?: 0

        // The modular step keeps the index in range and wraps: with 5 channels, previous from 0
        // gives (0 - 1 + 5) % 5 = 4 and next from 4 gives 0. Any direction that isn't positive
        // steps backwards.
        val targetIndex = when {
            direction > 0 -> (currentIndex + 1) % channels.size
            else -> (currentIndex - 1 + channels.size) % channels.size
        }

        // Without a view model the target is computed but nothing switches.
        liveViewModel?.selectChannel(channels[targetIndex])
    }

    // Back closes the open panel first and only then leaves the player.
    val dispatchBack: () -> Unit = {
        when {
            showResolutionMenu -> showResolutionMenu = false
            showChannelPanel -> showChannelPanel = false
            showEpgPanel -> showEpgPanel = false
            else -> {
                exitPlayer()
            }
        }
    }

    BackHandler(onBack = dispatchBack)

    // Auto-hide controls after timeout
    LaunchedEffect(interactionTick, controlsVisible, showChannelPanel, showEpgPanel, showResolutionMenu) {
        // The countdown never runs while controls are hidden or any panel is open; any key change,
        // including each interactionTick increment, cancels and restarts the wait.
        if (!controlsVisible || showChannelPanel || showEpgPanel || showResolutionMenu) return@LaunchedEffect
        // The configured timeout is clamped to 3..30 seconds: 0 waits 3 s, 10 waits 10 000 ms, 60
        // waits 30 s.
        delay(playerManager.controlsTimeoutSec.coerceIn(3, 30) * 1000L)
        controlsVisible = false
    }

    // Focus the appropriate control when controls visibility changes
    LaunchedEffect(controlsVisible, isLive, showChannelPanel, showEpgPanel, showResolutionMenu) {
        if (showChannelPanel || showEpgPanel || showResolutionMenu) return@LaunchedEffect
        // Controls start visible, so interactionTick > 0 keeps the root focused at launch and only
        // a later reveal moves focus onto the first control. The 200 ms wait gives the overlay
        // time to compose first; a failed focus request is ignored.
        if (controlsVisible && interactionTick > 0) {
            delay(200)
            try { firstControlFocus.requestFocus() } catch (_: Throwable) { }
        } else {
            // When controls hide, focus goes back to the root box so its key handler keeps
            // receiving D-pad presses.
            delay(50)
            try { focusRequester.requestFocus() } catch (_: Throwable) { }
        }
    }

    // Keep root focused initially for key events
    LaunchedEffect(Unit) {
        delay(100)
        try { focusRequester.requestFocus() } catch (_: Throwable) { }
    }

    DisposableEffect(context) {
        // The composition's context must be the Activity itself; a wrapped context fails this
        // cast.
        val activity = context as Activity
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden system bars can be brought back temporarily with a swipe.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Bars and inset fitting are restored when the screen leaves composition or the context
        // changes.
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
                    // Channel up/down switches channels only for live content and is consumed
                    // whether or not controls are visible; for other content these keys fall
                    // through unhandled.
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
                        val isSelect = event.key == Key.DirectionCenter || event.key == Key.Enter || event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        val isControlKey = event.key == Key.DirectionLeft || event.key == Key.DirectionRight ||
                                event.key == Key.DirectionUp || event.key == Key.DirectionDown || isSelect

                        // While controls are visible, any D-pad or select press restarts the
                        // auto-hide countdown; the event is not consumed, so focus navigation and
                        // clicks proceed as usual.
                        if (controlsVisible && isControlKey) {
                            interactionTick++
                        }

                        // While controls are hidden, the first D-pad or select press only reveals
                        // them and is consumed, so it neither moves focus nor clicks a control.
                        if (!controlsVisible && isControlKey) {
                            revealControls()
                            true
                        } else {
                            // Select on visible controls also reveals them, except while the
                            // channel panel is open; the event still passes on to the focused
                            // control.
                            if (controlsVisible && isSelect && !showChannelPanel) {
                                revealControls()
                            }
                            false
                        }
                    }
                } else {
                    // Only key-down events are handled; key-up always passes through.
                    false
                }
            }
    ) {
        // Exo Player View wrapper
        ExoPlayerView(playerManager = playerManager, aspectMode = playbackState.aspectMode, modifier = Modifier.fillMaxSize())

        // Tapping anywhere reveals the controls
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(controlsVisible) {
                    detectTapGestures(
                        onTap = {
                            revealControls()
                        }
                    )
                }
        )

        // Buffering overlay
        if (playbackState.isBuffering && playbackState.errorMessage == null) {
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
                // The buffered percentage is shown only for on-demand content with a known
                // duration.
                if (!isLive && playbackState.durationMs > 0L) {
                    Text("Pré-carregado: ${playbackState.bufferedPercent}%", color = Color.White)
                }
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
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(backgroundBlack.copy(alpha = 0.85f))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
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
                    // The seek bar needs a positive duration; otherwise only the position and the
                    // unavailable-duration text appear.
                    if (durationMs > 0L) {
                        PlaybackSeekBar(
                            playbackState.positionMs,
                            durationMs,
                            playerManager::seekTo,
                            ::revealControls
                        )
                    }
                }

                if (isLive) {
                    Text(
                        text = currentProgram?.let { "${it.startTimeLabel} - ${it.endTimeLabel}  ·  ${it.title}" } ?: "EPG indisponível",
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = brandWhite,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                // Shown only with the menu open and at least one variant, so with no variants
                // Resolução toggles the flag without visible effect.
                if (isLive && showResolutionMenu && qualityVariants.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PlayerControlButton(
                            onClick = { liveViewModel?.toggleAutomaticQuality() },
                            label = if (liveState?.automaticQuality == true) "Automático ✓" else "Automático"
                        )
                        qualityVariants.forEach { option ->
                            val isCurrent = option.channel.id == playbackState.contentId
                            PlayerControlButton(
                                onClick = {
                                    liveViewModel?.selectChannel(option.channel)
                                    revealControls()
                                    showResolutionMenu = false
                                },
                                label = option.label,
                                selected = isCurrent,
                                enabled = isCurrent
                            )
                        }
                    }
                }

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
                        // Canais carries firstControlFocus in live mode and Play/Pause carries it
                        // in on-demand mode, so exactly one button is attached to it.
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
                            selected = true,
                            enabled = showChannelPanel
                        )
                        PlayerControlButton(
                            onClick = {
                                revealControls()
                                if (currentChannel?.epgUrl != null) {
                                    showChannelPanel = false
                                    showResolutionMenu = false
                                    showEpgPanel = true
                                    liveViewModel?.openEpg(currentChannel.id)
                                }
                            },
                            label = "EPG",
                            icon = Icons.AutoMirrored.Filled.List,
                            enabled = showEpgPanel
                        )
                        // Channel panel, EPG panel and resolution menu are mutually exclusive:
                        // each of these buttons closes the other two.
                        PlayerControlButton(
                            onClick = {
                                revealControls()
                                showChannelPanel = false
                                showEpgPanel = false
                                showResolutionMenu = !showResolutionMenu
                            },
                            label = "Resolução",
                            icon = Icons.Filled.HighQuality,
                            selected = showResolutionMenu,
                            enabled = showResolutionMenu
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
                        PlayerControlButton(
                            onClick = {
                                playerManager.togglePlayback()
                                revealControls()
                            },
                            label = if (playbackState.isPlaying) "Pausar" else "Play",
                            icon = if (playbackState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            focusRequester = firstControlFocus,
                            selected = true
                        )
                        PlayerControlButton(
                            onClick = {
                                playerManager.skipSeconds(10)
                                revealControls()
                            },
                            label = "+10s",
                            icon = Icons.Filled.Forward10
                        )
                        PlayerControlButton(
                            onClick = {
                                playerManager.setAspectMode(AspectMode.FIT)
                                revealControls()
                            },
                            label = "Ajustar",
                            enabled = playbackState.aspectMode == AspectMode.FIT
                        )
                        PlayerControlButton(
                            onClick = {
                                playerManager.setAspectMode(AspectMode.FILL)
                                revealControls()
                            },
                            label = "Preencher",
                            enabled = playbackState.aspectMode == AspectMode.FILL
                        )
                        PlayerControlButton(
                            onClick = {
                                playerManager.setAspectMode(AspectMode.ZOOM)
                                revealControls()
                            },
                            label = "Zoom",
                            enabled = playbackState.aspectMode == AspectMode.ZOOM
                        )
                    }
                }
            }
        }

        // The side panel needs both the view model and its state; without them Canais only flips
        // the flag.
        if (isLive && showChannelPanel && liveViewModel != null && liveState != null) {
            LiveChannelSidePanel(
                state = liveState,
                viewModel = liveViewModel,
                onClose = { showChannelPanel = false },
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth(0.42f)
                    .fillMaxHeight()
            )
        }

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
                // Also empty while the EPG is loading or has failed, so the unavailable message
                // shows then too.
                val programList =
                    (liveState.epgState as? UiState.Success<List<EpgProgram>>)?.data.orEmpty()
                if (programList.isEmpty()) {
                    Text(
                        "Programação não disponibilizada pelo servidor.",
                        color = textSecondary
                    )
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(programList) { programItem ->
                        com.belbenix.multiplayer.ui.components.programRow(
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

        // The dialog needs both a selected program and a current channel; dismissing clears only
        // the program.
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
