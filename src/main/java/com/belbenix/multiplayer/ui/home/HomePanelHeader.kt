/*
 * Header parts of the home. HomePanelHeader lays out the logo, the account info stretched over the
 * free width, and the caller's actions at the end. PanelHeaderActions draws those actions from the
 * panel JSON and also watches HomeViewModel's credentialDialog flag: when it turns true it opens
 * the device section and calls credentialDialogOpened to clear it, so each request opens it once.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material.icons.filled.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.pendingInboxMessages
import com.belbenix.multiplayer.ui.components.AppLogo
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.theme.brandWhite
import kotlinx.serialization.json.JsonObject

/** The home's top row: logo, the account with its expiry, and the actions at the end. */
@Composable
fun HomePanelHeader(username: String, expirationDate: String?, logoUrl: String, content: @Composable () -> Unit) {
    // Same 500dp threshold as the cinema dock; shorter screens get less padding and a smaller
    // logo.
    val compact = LocalConfiguration.current.screenHeightDp < 500
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = if (compact) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppLogo(remoteUrl = logoUrl, modifier = Modifier.height(if (compact) 32.dp else 40.dp))
        // weight(1f) gives the account info all leftover width, pushing content to the row's end.
        HomeAccessInfo(username, expirationDate, Modifier.weight(1f))
        content()
    }
}

/**
 * The cinema header's panel actions: the free trial (when the panel offers one), messages with
 * the pending count, and the device's profile and account section, which the home's error state
 * also asks for through [HomeViewModel.openCredentialDialog].
 */
@Composable
fun PanelHeaderActions(panel: JsonObject?, features: JsonObject?, actions: PanelActions, viewModel: HomeViewModel) {
    val state by viewModel.uiState.collectAsState()
    // Keyed on the flag, so the effect reruns on each change; clearing it lets a later request set
    // it true again and reopen the section.
    LaunchedEffect(state.credentialDialog) {
        if (state.credentialDialog) {
            actions.open("Aparelho")
            viewModel.credentialDialogOpened()
        }
    }
    // The trial action needs both: features absent or trial_button not switched off, and a
    // non-empty trials list. With no panel there are no trials, so it is hidden.
    val trials = (features == null || features.flag("trial_button", true)) && panel?.items("trials").orEmpty().isNotEmpty()
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (trials) HomeTopAction("Teste", Icons.Default.Flag, brandWhite) { actions.open("Teste gratuito") }
        // The badge counts pending inbox messages; with no panel it is 0.
        HomeTopAction("Mensagens", Icons.Default.ChatBubbleOutline, brandWhite, panel?.pendingInboxMessages().orEmpty().size) { actions.open("Mensagens") }
        HomeTopAction("Aparelho", Icons.Default.DeviceHub, brandWhite) { actions.open("Aparelho") }
    }
}
