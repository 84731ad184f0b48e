/*
 * Draws the live TV screen from LiveViewModel's uiState and sends user actions back through method
 * references on the same view model. On landscape or TV it shows a three-column layout: category
 * sidebar, search plus channel list, and mini player plus programme guide. In portrait it stacks
 * toolbar, mini player, guide and channels, and puts the categories in a modal drawer. The drawer
 * follows state.showCategoriesDrawer, and the flag follows the drawer when the user closes it.
 * Channel rows report clicks and focus to the view model. Guide rows share one selected-programme
 * state that opens the recording dialog.
 */
package com.belbenix.multiplayer.ui.live

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.AppSearchField
import com.belbenix.multiplayer.ui.components.CatalogCategoryPanel
import com.belbenix.multiplayer.ui.components.ProgramRecordingDialog
import com.belbenix.multiplayer.ui.components.StateContent
import com.belbenix.multiplayer.ui.components.rememberEpgRecordings
import com.belbenix.multiplayer.ui.player.MiniPlayer
import com.belbenix.multiplayer.ui.theme.backgroundGraphite
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.cardDark
import com.belbenix.multiplayer.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Picks the layout from isLandscape || isTv, so a TV held in portrait still gets the sidebar
 * layout. The system back press is intercepted and sent to onBack.
 */
@Composable
fun LiveScreen(
    viewModel: LiveViewModel,
    isLandscape: Boolean,
    isTv: Boolean,
    playerManager: PlayerManager,
    onOpenFullscreen: () -> Unit,
    onBack: () -> Unit
) {
    // Delegated read, so each access to state returns the latest collected LiveUiState, including
    // reads inside the effects below.
    val state by viewModel.uiState.collectAsState()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    BackHandler {
        onBack()
    }
    // Keyed on Unit, so the collector starts once when LiveScreen enters composition and is not
    // restarted on recomposition. Every emission of openFullscreen calls onOpenFullscreen, and
    // collection is cancelled when the screen leaves composition.
    LaunchedEffect(Unit) {
        viewModel.openFullscreen.collect { onOpenFullscreen() }
    }
    // Runs again each time the flag changes. open() and close() suspend while animating, and a new
    // flag value cancels the animation still running.
    LaunchedEffect(state.showCategoriesDrawer) {
        if (state.showCategoriesDrawer) drawerState.open() else drawerState.close()
    }
    // A swipe or a tap beside the drawer closes it on its own; the flag follows, so the menu
    // button opens it again.
    LaunchedEffect(drawerState.isClosed) {
        // Toggles only while the flag is still true. When the flag itself caused the close, it is
        // already false, so it is not flipped back to true.
        if (drawerState.isClosed && state.showCategoriesDrawer) viewModel.toggleCategoriesDrawer()
    }
    // One content lambda serves both branches, so the drawer wrapper never changes what is inside
    // it.
    val content: @Composable () -> Unit = {
        if (isLandscape || isTv) {
            // requestInitialFocus is true only on TV, so only there does the first channel take
            // D-pad focus on load.
            LandscapeLiveLayout(
                state = state,
                model = viewModel,
                manager = playerManager,
                onOpenFullscreen = onOpenFullscreen,
                onBack = onBack,
                requestInitialFocus = isTv
            )
        } else {
            // The menu button calls viewModel.openCategoriesDrawer. The drawer itself opens
            // through the flag effect above, not through drawerState here.
            PortraitLiveLayout(
                state = state,
                model = viewModel,
                manager = playerManager,
                onOpenFullscreen = onOpenFullscreen,
                onOpenCategories = viewModel::openCategoriesDrawer,
                onBack = onBack
            )
        }
    }
    // In landscape or TV the drawerState and its effects still exist but nothing shows them. In
    // portrait, picking a category in the drawer selects it and closes the drawer directly, and
    // the isClosed effect then clears the flag.
    if (isLandscape || isTv) {
        content()
    } else {
        // Categories live in a side drawer when there is no room for the sidebar
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                CategoryDrawer(
                    state = state.categoriesState,
                    selectedCategoryId = state.selectedCategoryId,
                    onCategorySelected = {
                        viewModel.selectCategory(it)
                        scope.launch { drawerState.close() }
                    },
                    onRetry = viewModel::loadCategories
                )
            },
            content = { content() }
        )
    }
}

/**
 * Back button followed by a bold title. The only caller in this file uses the default title.
 */
@Composable
private fun LiveTopBar(
    onBack: () -> Unit,
    title: String = "TV AO VIVO"
) {
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppBackButton(onBack = onBack)
        Text(
            text = title,
            color = brandWhite,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * Sidebar and right column widths come from screenWidthDp, each clamped to a range, and the middle
 * column takes what is left through weight(1f). The channel list also takes weight(1f) inside its
 * column, so it fills the height below the search field.
 */
@Composable
internal fun LandscapeLiveLayout(
    state: LiveUiState,
    model: LiveViewModel,
    manager: PlayerManager,
    onOpenFullscreen: () -> Unit,
    onBack: () -> Unit,
    requestInitialFocus: Boolean
) {
    val configuration = LocalConfiguration.current
    Column(modifier = Modifier.fillMaxSize()) {
        LiveTopBar(onBack = onBack)
        Row(
            modifier =
                Modifier.fillMaxSize()
                    .padding(bottom = 8.dp),
            verticalAlignment = Alignment.Top
        ) {
        // Sidebar is 21% of the screen width, clamped to 140–230 dp. At 960 dp: 960 × 0.21 = 201.6
        // dp. At 1280 dp: 268.8, clamped to 230. At 600 dp: 126, raised to 140.
        CategorySidebar(
            state = state.categoriesState,
            selectedCategoryId = state.selectedCategoryId,
            onCategorySelected = model::selectCategory,
            onRetry = model::loadCategories,
            modifier =
                Modifier.width(
                    (configuration.screenWidthDp * 0.21f)
                        .coerceIn(140f, 230f)
                        .dp
                )
                    .fillMaxHeight()
        )
        Column(
            modifier =
                Modifier.weight(1f)
                    .padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AppSearchField(
                value = state.searchQuery,
                onValueChange = model::onSearchQueryChanged,
                placeholder = stringResource(R.string.action_search),
                leadingIcon = {
                    Icon(imageVector = Icons.Default.Search, contentDescription = null)
                }
            )
            Spacer(
                modifier = Modifier.height(8.dp)
            )
            // Selected and playing ids are passed separately, so a row can show focus or selection
            // and a different row can be tinted as the one playing.
            ChannelList(
                state = state.channelsState,
                selectedChannelId = state.selectionState.selectedChannelId,
                playingChannelId = state.selectionState.playingChannelId,
                onChannelClick = model::onChannelClick,
                onChannelFocused = model::onChannelFocused,
                onToggleFavorite = model::toggleFavorite,
                onLoad = model::loadChannels,
                requestInitialFocus = requestInitialFocus,
                modifier = Modifier.weight(1f)
            )
        }
        // Right column is 34% of the screen width, clamped to 210–400 dp. At 960 dp: 326.4 dp. At
        // 1280 dp: 435.2, clamped to 400. At 540 dp: 183.6, raised to 210.
        Column(
            modifier =
                Modifier.width(
                    (configuration.screenWidthDp * 0.34f).coerceIn(210f, 400f).dp
                )
                    .fillMaxHeight()
                    .padding(top = 4.dp, end = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The mini player's empty text is the focused channel's name, or a fixed prompt when
            // no channel has focus.
            val selected = state.focusedChannel?.name ?: "Selecione um canal"
            MiniPlayer(
                playerManager = manager,
                onOpenFullscreen = onOpenFullscreen,
                modifier = Modifier.fillMaxWidth(),
                showEmpty = true,
                emptyText = selected
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The guide follows focusedChannel, so moving focus across channels changes the guide
            // without starting playback.
            EpgPanel(
                channel = state.focusedChannel,
                state = state.epgState,
                modifier = Modifier.weight(1f).fillMaxWidth()
            )
        }
        }
    }
}

/**
 * Portrait stack: toolbar row, mini player, a guide fixed at 140 dp tall, and the channel list
 * filling the rest through weight(1f).
 */
@Composable
internal fun PortraitLiveLayout(
    state: LiveUiState,
    model: LiveViewModel,
    manager: PlayerManager,
    onOpenFullscreen: () -> Unit,
    onOpenCategories: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppBackButton(onBack = onBack)
            IconButton(
                onClick = onOpenCategories,
                modifier = Modifier.appFocusTarget(true)
            ) {
                Icon(imageVector = Icons.Default.Menu, contentDescription = null)
            }
            // Search takes the row width left over after the back and menu buttons.
            AppSearchField(
                value = state.searchQuery,
                onValueChange = model::onSearchQueryChanged,
                placeholder = stringResource(R.string.action_search),
                modifier = Modifier.weight(1f),
                leadingIcon = {
                    Icon(imageVector = Icons.Default.Search, contentDescription = null)
                }
            )
        }
        val selected = state.focusedChannel?.name ?: "Selecione um canal"
        MiniPlayer(
            playerManager = manager,
            onOpenFullscreen = onOpenFullscreen,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            showEmpty = true,
            emptyText = selected
        )
        EpgPanel(
            channel = state.focusedChannel,
            state = state.epgState,
            modifier =
                Modifier.fillMaxWidth()
                    .height(140.dp)
                    .padding(horizontal = 8.dp, vertical = 8.dp)
        )
        // Portrait never requests initial focus, so touch users do not get a first row focused on
        // load.
        ChannelList(
            state = state.channelsState,
            selectedChannelId = state.selectionState.selectedChannelId,
            playingChannelId = state.selectionState.playingChannelId,
            onChannelClick = model::onChannelClick,
            onChannelFocused = model::onChannelFocused,
            onToggleFavorite = model::toggleFavorite,
            onLoad = model::loadChannels,
            requestInitialFocus = false,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
        )
    }
}

/**
 * Reads app-wide services from the application container. The cast with as throws
 * ClassCastException if the application is not a MultiPlayerApplication.
 */
@Composable
private fun EpgPanel(
    channel: LiveChannel?,
    state: UiState<List<EpgProgram>>,
    modifier: Modifier = Modifier
) {
    val app = LocalContext.current.applicationContext as MultiPlayerApplication
    val container = app.container
    // Watch appointments and account info are collected here once and passed to every row. Account
    // is null until its flow first emits.
    val watchState = container.watchAppointments.items.collectAsState()
    val account = container.authRepository.observeAccountInfo().collectAsState(initial = null)
    val recordingsState = rememberEpgRecordings()
    // The rows' click (SelectEpgProgramAction) sets this state, which opens the dialog below.
    val selectedProgram = remember { mutableStateOf<EpgProgram?>(null) }
    // dialogProgram is a delegate over the same MutableState that the rows receive. Writes from a
    // row and from onDismiss both recompose this block.
    var dialogProgram by selectedProgram
    // The dialog appears only when a programme is selected and a channel is present. If the
    // channel becomes null, the selection is kept but the dialog is hidden.
    dialogProgram?.let { program ->
        channel?.let { ch ->
            ProgramRecordingDialog(
                program = program,
                channel = ch,
                onDismiss = { dialogProgram = null }
            )
        }
    }
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(12.dp))
                .background(backgroundGraphite.copy(alpha = 0.95f))
                .border(
                    1.dp,
                    textSecondary.copy(alpha = 0.2f),
                    RoundedCornerShape(12.dp)
                )
                .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Guia de programação",
            color = brandWhite,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = channel?.name ?: "Nenhum canal selecionado",
            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Loading, Empty and Offline show fixed text, and Error shows its own message in the
        // primary colour. Success and Refreshing both list their data.
        when (val current = state) {
            UiState.Loading -> Text("Carregando EPG...", color = textSecondary)
            UiState.Empty -> Text("EPG indisponível para este canal.", color = textSecondary)
            is UiState.Error ->
                Text(
                    text = current.message,
                    color = MaterialTheme.colorScheme.primary
                )
            UiState.Offline -> Text("Sem conexão", color = textSecondary)
            is UiState.Success -> {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The key joins index, start label and title, for example "0-20:00-News". The
                    // index keeps keys unique when two programmes share a label and title. With no
                    // channel, plain EpgRow is drawn, with no recording interaction.
                    itemsIndexed(current.data, key = { index, item -> "$index-${item.startTimeLabel}-${item.title}" }) {
                        index,
                        item ->
                        if (channel != null) EpgProgramRowContent(current.data, selectedProgram, channel, recordingsState, account, watchState).invoke(this, index, currentComposer, 0) else EpgRow(program = item)
                    }
                }
            }
            is UiState.Refreshing -> {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Same list and key as Success, but rows come from
                    // RefreshingEpgProgramRowContent while new data loads.
                    itemsIndexed(current.data, key = { index, item -> "$index-${item.startTimeLabel}-${item.title}" }) {
                        index,
                        item ->
                        if (channel != null) RefreshingEpgProgramRowContent(current.data, selectedProgram, channel, recordingsState, account, watchState).invoke(this, index, currentComposer, 0) else EpgRow(program = item)
                    }
                }
            }
        }
    }
}

/**
 * The programme airing now gets an 18% primary background, a 1.5 dp primary border, a primary time
 * label and an "AO VIVO · " title prefix. Other rows use cardDark with a faint 1 dp border.
 */
@Composable
internal fun EpgRow(program: EpgProgram) {
    val shape = RoundedCornerShape(12.dp)
    val nowBg =
        if (program.isNow) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
        } else {
            cardDark
        }
    val border =
        if (program.isNow) {
            MaterialTheme.colorScheme.primary
        } else {
            textSecondary.copy(alpha = 0.15f)
        }
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(shape)
                .background(nowBg)
                .border(width = if (program.isNow) 1.5.dp else 1.dp, border, shape)
                .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Start and end labels share one Text on two lines, so the time column's width follows the
        // wider label.
        Text(
            text =
                "${program.startTimeLabel}\n${program.endTimeLabel}",
            color =
                if (program.isNow) {
                    MaterialTheme.colorScheme.primary
                } else {
                    textSecondary
                },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // Title and description are each capped at two lines with an ellipsis, which keeps row
            // height bounded.
            Text(
                text =
                    if (program.isNow) {
                        "AO VIVO · ${program.title}"
                    } else {
                        program.title
                    },
                color = brandWhite,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            // When description is null the second line is left out and the row shrinks to the
            // title.
            program.description?.let { description ->
                Text(
                    text = description,
                    color = textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Passes everything straight to CatalogCategoryPanel. The drawer and the landscape sidebar share
 * it and differ only in the modifier.
 */
@Composable
private fun CategorySidebar(
    state: UiState<List<Category>>,
    selectedCategoryId: String?,
    onCategorySelected: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    CatalogCategoryPanel(
        categoriesState = state,
        selectedCategoryId = selectedCategoryId,
        onCategorySelected = onCategorySelected,
        onRetry = onRetry,
        modifier = modifier
    )
}

/**
 * The drawer version is fixed at 300 dp wide, while the landscape sidebar scales with the screen.
 */
@Composable
private fun CategoryDrawer(
    state: UiState<List<Category>>,
    selectedCategoryId: String?,
    onCategorySelected: (String) -> Unit,
    onRetry: () -> Unit
) {
    CategorySidebar(
        state = state,
        selectedCategoryId = selectedCategoryId,
        onCategorySelected = onCategorySelected,
        onRetry = onRetry,
        modifier = Modifier.width(300.dp).fillMaxHeight()
    )
}

/**
 * StateContent handles the non-success states and wires retry to onLoad. The trailing lambda
 * receives the channel list to draw.
 */
@Composable
private fun ChannelList(
    state: UiState<List<LiveChannel>>,
    selectedChannelId: String,
    playingChannelId: String,
    onChannelClick: (LiveChannel) -> Unit,
    onChannelFocused: (LiveChannel) -> Unit,
    onToggleFavorite: (LiveChannel) -> Unit,
    onLoad: () -> Unit,
    requestInitialFocus: Boolean,
    modifier: Modifier = Modifier
) {
    // One requester is remembered across recompositions and attached only to the row at index 0.
    val firstItemFocusRequester = remember { FocusRequester() }
    // The scroll position is remembered outside StateContent, so it is kept when the content
    // lambda recomposes.
    val lazyListState = rememberLazyListState()
    StateContent(
        state = state,
        onRetry = onLoad,
        modifier = modifier
    ) { channels ->
        LaunchedEffect(channels.firstOrNull()?.id, requestInitialFocus) {
            // The effect key is the first channel's id plus the flag, so focus is requested again
            // only when a list with a different first channel arrives. An empty list returns
            // early, so requestFocus is never called with no row attached.
            if (!requestInitialFocus || channels.isEmpty()) return@LaunchedEffect
            firstItemFocusRequester.requestFocus()
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys look like "3-<id>". The index prefix keeps keys distinct even if the same id
            // appears twice, and keys change when rows shift position.
            itemsIndexed(channels, key = { index, item -> "$index-${item.id}" }) { index, channel ->
                FocusableListItem(
                    isSelected = channel.id == selectedChannelId,
                    onClick = { onChannelClick(channel) },
                    modifier = Modifier.fillMaxWidth(),
                    onFocus = { onChannelFocused(channel) },
                    requester = if (index == 0) firstItemFocusRequester else null
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = channel.name,
                            modifier = Modifier.weight(1f),
                            color =
                                if (channel.id == playingChannelId) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    brandWhite
                                },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The favourite toggle is its own IconButton inside the row, so tapping
                        // the star does not fire the row's click. The icon is a filled star when
                        // isFavorite is true.
                        IconButton(onClick = { onToggleFavorite(channel) }) {
                            Icon(imageVector = if (channel.isFavorite) Icons.Default.Star else Icons.Default.StarBorder, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Tracks focus locally and treats a row as active when it is focused or selected. Focus outranks
 * selection in the border style.
 */
@Composable
private fun FocusableListItem(
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onFocus: (() -> Unit)? = null,
    requester: FocusRequester? = null,
    content: @Composable () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isActive = isFocused || isSelected
    val shape = RoundedCornerShape(12.dp)
    // The focus requester is applied to the caller's modifier before clip and border, so only the
    // first row becomes the target of the initial focus request.
    val focusModifier =
        if (requester != null) modifier.focusRequester(requester) else modifier
    // indication = null removes the ripple, so focus and selection are shown only by background
    // and border.
    Box(
        modifier =
            focusModifier
                .clip(shape)
                .background(if (isActive) cardDark else backgroundGraphite.copy(alpha = 0.55f))
                .border(
                    width = when {
                        isFocused -> 3.dp
                        isSelected -> 2.dp
                        else -> 0.dp
                    },
                    color = when {
                        isFocused -> MaterialTheme.colorScheme.primary
                        isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
                        else -> textSecondary.copy(alpha = 0.2f)
                    },
                    shape = shape
                )
                .onFocusChanged {
                    isFocused = it.isFocused
                    // onFocus fires only when focus is gained, not when it is lost. For channel
                    // rows this calls onChannelFocused.
                    if (it.isFocused) onFocus?.invoke()
                }
                .appFocusTarget()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
