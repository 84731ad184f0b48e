/*
 * Builds the home screen of a panel-driven player. HomeScreen collects the view model's state,
 * turns refresh results into snackbars, drops navigation destinations the panel's feature flags
 * switch off, and passes layout to HomeScreenContent together with the shared focus index and
 * exit-dialog state. It also hosts the exit and global-message dialogs. The other composables read
 * panel data from LocalPanelState through the obj, items, text and flag helpers, and open panel
 * screens through LocalPanelActions by label. The footer reports absolute focus indexes back to
 * its caller, and HomeAccessInfo picks the account profile that matches the active DNS.
 */
package com.belbenix.multiplayer.ui.home

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource

import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.core.util.accessExpiryLabel
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.HomeFooterCard
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.LocalPanelState
import com.belbenix.multiplayer.ui.components.StyledAppAlertDialog
import com.belbenix.multiplayer.ui.navigation.HomeDestination
import com.belbenix.multiplayer.ui.theme.backgroundBlack
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.cardDark
import com.belbenix.multiplayer.ui.theme.textSecondary

import kotlinx.coroutines.delay

@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    isLoggedIn: Boolean,
    onNavigate: (HomeDestination) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenRecordings: () -> Unit,
    onLogout: () -> Unit,
    onExitApp: () -> Unit
) {
    // The State object is kept as well as the delegated value below, so HomeScreenContent can read
    // the live state itself while this function reads fields through uiState.
    val uiStateValue = viewModel.uiState.collectAsState()
    val uiState by uiStateValue
    // Focus position starts at 0 and is remembered across recompositions; the same holder is
    // handed to HomeScreenContent, so both sides see one index.
    val focusedIndex = remember { mutableIntStateOf(0) }
    // The raw MutableState is passed to HomeScreenContent so the content can open the exit dialog
    // too; showExitDialog is the local view of the same value.
    val exitDialog = remember { mutableStateOf(false) }
    var showExitDialog by exitDialog
    val snackbarHostState = remember { SnackbarHostState() }

    // A back press never leaves the screen directly; it only raises the exit dialog.
    BackHandler { showExitDialog = true }

    // Keyed on both values, so a new message with an unchanged state still restarts the effect.
    // showSnackbar suspends until the snackbar goes, and a key change cancels the one showing. A
    // Success with a null message shows nothing, and any other state shows nothing.
    LaunchedEffect(uiState.refreshState, uiState.refreshMessage) {
        when (val state = uiState.refreshState) {
            is UiState.Success -> uiState.refreshMessage?.let { snackbarHostState.showSnackbar(it) }
            is UiState.Error -> snackbarHostState.showSnackbar(state.message)
            else -> Unit
        }
    }

    // When no panel state is provided, customization and features are null, so every destination
    // below stays visible.
    val actions = LocalPanelActions.current
    val panelState = LocalPanelState.current
    val customization = panelState?.obj("customization")
    val features = customization?.obj("features")

    // Destinations switched off in the panel's feature flags are hidden
    val destinations = listOf(
        HomeDestination.Live to (Icons.Default.LiveTv to stringResource(R.string.home_live_tv)),
        HomeDestination.Movies to (Icons.Default.Movie to stringResource(R.string.home_movies)),
        HomeDestination.Series to (Icons.Default.Tv to stringResource(R.string.home_series)),
        HomeDestination.Football to (Icons.Default.SportsSoccer to stringResource(R.string.home_football))
    ).filter { (destination, _) ->
        val key = when (destination) { HomeDestination.Live -> "live"; HomeDestination.Movies -> "movies"; HomeDestination.Series -> "series"; HomeDestination.Football -> "football"; else -> "account" }
        // The flag defaults to true, so a missing key keeps the destination. For example, features
        // holding only "movies" = false drops Movies and keeps Live, Series and Football.
        features == null || features.flag(key, true)
    }

    // HomeScreenContent returns a function of the Scaffold's padding, which is applied here right
    // away.
    Scaffold(snackbarHost = { SnackbarHost(hostState = snackbarHostState) }, containerColor = backgroundBlack) { padding ->
        HomeScreenContent(panelState, uiStateValue, onOpenSettings, destinations, onNavigate, focusedIndex, actions, viewModel, onOpenRecordings, exitDialog)(padding)
    }

    // The confirm button calls onExitApp without closing the dialog first. Dismissing or
    // cancelling only clears the flag.
    if (showExitDialog) StyledAppAlertDialog(onDismissRequest = { showExitDialog = false }, confirmButton = {
        Button(onClick = onExitApp, modifier = Modifier.appFocusTarget(true), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text("Sair") }
    }, dismissButton = { Row {
        // Signing out leaves the app open on the login screen.
        if (isLoggedIn) TextButton(onClick = { showExitDialog = false; onLogout() }, modifier = Modifier.appFocusTarget(true)) { Text("Sair da conta") }
        TextButton(onClick = { showExitDialog = false }, modifier = Modifier.appFocusTarget(true)) { Text("Cancelar") } } },
    title = { Text("Fechar aplicativo?") },
    text = { val customText = panelState?.obj("customization")?.text("exit_message"); Text(customText?.takeIf { it.isNotBlank() } ?: "Deseja fechar o aplicativo?") },
    containerColor = cardDark, titleContentColor = brandWhite, textContentColor = textSecondary, shape = RoundedCornerShape(16.dp))

    // The dialog shows only when the flag is set and the message has text. Both the outside
    // dismiss and the Ok button go through dismissGlobalMessage, so the view model clears the
    // flag.
    if (uiState.showGlobalMessage && uiState.globalMessage.isNotBlank()) StyledAppAlertDialog(onDismissRequest = viewModel::dismissGlobalMessage,
    confirmButton = { Button(onClick = viewModel::dismissGlobalMessage, modifier = Modifier.appFocusTarget(true), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text("Ok") } },
    title = { Text("Mensagem") },
    text = { Text(uiState.globalMessage) }, containerColor = cardDark, titleContentColor = brandWhite, textContentColor = brandWhite, shape = RoundedCornerShape(16.dp))
}

/**
 * Square icon buttons for panel screens, plus a settings button that runs the caller's own
 * callback instead of a panel action.
 */
@Composable
internal fun HomeQuickActions(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val actions = LocalPanelActions.current
    val panelState = LocalPanelState.current
    // Screens narrower than 720 dp get 40 dp buttons with 6 dp gaps instead of 44 dp with 10 dp.
    val compact = LocalConfiguration.current.screenWidthDp < 720
    val buttonSize = if (compact) 40.dp else 44.dp
    Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp), verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        // The trial button appears only when the panel lists at least one trial. A null panel
        // yields an empty list and hides it.
        val trialItems = panelState?.items("trials").orEmpty()
        if (trialItems.isNotEmpty()) IconButton(onClick = { actions.open("Teste gratuito") }, modifier = Modifier.size(buttonSize).background(Color(0xB31B2638), RoundedCornerShape(12.dp)).appFocusTarget(true)) { Icon(Icons.Default.Flag, contentDescription = "Teste", tint = brandWhite) }
        // The badge content comes from HomeQuickActionsBadge, fed the same panel state.
        IconButton(onClick = { actions.open("Mensagens") }, modifier = Modifier.size(buttonSize).background(Color(0xB31B2638), RoundedCornerShape(12.dp)).appFocusTarget(true)) { BadgedBox(badge = { HomeQuickActionsBadge(panelState) }) { Icon(Icons.Default.ChatBubbleOutline, contentDescription = "Mensagens", tint = brandWhite) } }
        IconButton(onClick = { actions.open("Aparelho") }, modifier = Modifier.size(buttonSize).background(Color(0xB31B2638), RoundedCornerShape(12.dp)).appFocusTarget(true)) { Icon(Icons.Default.DeviceHub, contentDescription = "Aparelho", tint = brandWhite) }
        IconButton(onClick = onClick, modifier = Modifier.size(buttonSize).background(Color(0xB31B2638), RoundedCornerShape(12.dp)).appFocusTarget(true)) { Icon(Icons.Default.Settings, contentDescription = "Configurações", tint = brandWhite) }
    }
}

/**
 * Four action cards in a grid. Each card's focus index is offset by focusOffset, so the footer can
 * share one focus counter with other focusable items on the screen.
 */
@Composable
internal fun HomeFooterBar(focusedIndex: Int, focusOffset: Int, isRefreshing: Boolean, onRefresh: () -> Unit, onAccount: () -> Unit, onRecordings: () -> Unit, onExit: () -> Unit, onFocused: (Int) -> Unit) {
    // While refreshing, the label becomes a fixed progress text instead of the string resource.
    val refreshLabel = if (isRefreshing) "Atualizando..." else stringResource(R.string.home_refresh)
    val accountLabel = stringResource(R.string.home_account)
    val exitLabel = stringResource(R.string.home_exit)
    val recordingsLabel = stringResource(R.string.home_recordings)
    val items = listOf(
        Triple(Icons.Default.Refresh, refreshLabel, onRefresh),
        Triple(Icons.Default.Person, accountLabel, onAccount),
        Triple(Icons.Default.VideoLibrary, recordingsLabel, onRecordings),
        Triple(Icons.AutoMirrored.Filled.ExitToApp, exitLabel, onExit)
    )
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Below 360 dp of available width the four cards wrap into two rows of two; otherwise they
        // sit in one row of four.
        val columns = if (maxWidth < 360.dp) 2 else 4
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked keeps list order, so rowIndex * columns + index recovers the card's position
            // in items. For example, with 2 columns, row 1 index 1 is position 3 (Exit); with
            // focusOffset 5 its absolute index is 8.
            items.chunked(columns).forEachIndexed { rowIndex, row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEachIndexed { index, (icon, label, action) ->
                        val globalIndex = rowIndex * columns + index
                        // A click reports focus before running the action, so the highlight
                        // follows the card that was pressed.
                        val absoluteIndex = focusOffset + globalIndex
                        // The refresh card (first item) is disabled while a refresh is running
                        HomeFooterCard(title = label, icon = icon, highlighted = focusedIndex == absoluteIndex, onClick = { onFocused(absoluteIndex); action() }, onFocused = { onFocused(absoluteIndex) }, modifier = Modifier.weight(1f).height(76.dp), active = globalIndex != 0 || !isRefreshing)
                    }
                }
            }
        }
    }
}

/**
 * Shows the account name, the matched profile's server name, and an expiry label that is refreshed
 * every 30 seconds.
 */
@Composable
fun HomeAccessInfo(username: String, expiresAt: String?, modifier: Modifier = Modifier) {
    // Current time in epoch seconds. The effect below reassigns it every 30 s until the composable
    // leaves composition, which recomputes the expiry label.
    var nowSeconds by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // Keeps the expiry label current
    LaunchedEffect(Unit) { while (true) { delay(30000); nowSeconds = System.currentTimeMillis() / 1000 } }

    val panelState = LocalPanelState.current
    val context = LocalContext.current
    // The DNS last stored under active_dns in the panel_runtime preferences, or an empty string
    // when none was saved.
    val activeDns = (context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE).getString("active_dns", "") ?: "").trimEnd(*charArrayOf())
    // Only profiles whose username matches the shown account are considered.
    val profiles = panelState?.items("profiles").orEmpty().filter { it.text("username") == username }
    // A profile with the active DNS wins. Failing that, a profile is used only when exactly one
    // matches the username. For example, two same-name profiles on other DNS values give null, so
    // no server name is shown.
    val profile = profiles.firstOrNull { it.text("dns").trimEnd(*charArrayOf()) == activeDns } ?: profiles.singleOrNull()
    val profileExpiration = profile?.text("expires_at")?.toLongOrNull()
    val loginExpiration = expiresAt?.toLongOrNull()
    // A non-numeric or missing profile expires_at parses to null and falls back to the login's
    // expiresAt, which may itself be null.
    val expiration = profileExpiration ?: loginExpiration
    // Screens under 500 dp tall use the smaller font sizes and line heights below.
    val compact = LocalConfiguration.current.screenHeightDp < 500

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier) {
        // A blank username is replaced with a generic account label.
        Text(
            text = username.ifBlank { "Minha conta" },
            color = brandWhite,
            fontSize = (if (compact) 13 else 15).sp,
            lineHeight = (if (compact) 16 else 18).sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The server line is omitted when there is no matched profile or its server_name is blank.
        val serverName = profile?.text("server_name").orEmpty()
        if (serverName.isNotBlank()) {
            Text(
                text = serverName,
                color = Color(0xFFD2DFEE),
                fontSize = (if (compact) 11 else 12).sp,
                lineHeight = (if (compact) 12 else 14).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Because nowSeconds changes every 30 s, the label is recomputed against the current time
        // even if the expiration does not change.
        Text(
            text = accessExpiryLabel(expiration, nowSeconds),
            color = Color(0xFF7FE1BC),
            fontSize = (if (compact) 10 else 11).sp,
            lineHeight = (if (compact) 12 else 14).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
