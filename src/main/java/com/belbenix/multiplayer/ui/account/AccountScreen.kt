/*
 * Renders a profile picker: a back button, a heading, a horizontally scrollable row of profile
 * cards ending in an add-profile card, an optional error line, a delete confirmation dialog and a
 * loading overlay. All displayed data comes from the view model's uiState. Card clicks do not call
 * the screen's navigation callbacks directly; they pass the matching callback to a view model
 * method. Deletion takes two steps: requestDelete sets pendingDeleteId, which opens the dialog,
 * and then confirmDelete or cancelDelete resolves it.
 */
package com.belbenix.multiplayer.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.UserProfile
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.LoadingOverlay
import com.belbenix.multiplayer.ui.components.StyledAppAlertDialog
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.theme.BackgroundGraphite
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.CardDark
import com.belbenix.multiplayer.ui.theme.TextSecondary

/**
 * Width and tile size shared by both card kinds, so the profile cards and the add card line up in
 * the row. The delete button also uses it as its minimum width.
 */
private val ProfileCardSize = 150.dp

@Composable
fun AccountScreen(
    viewModel: AccountViewModel,
    onBack: () -> Unit,
    onProfileActivated: () -> Unit,
    onNewProfile: () -> Unit,
    onActiveProfileDeleted: () -> Unit,
) {
    // Reading the state through a delegate means every new uiState value recomposes the screen,
    // including the row, the error line and the dialog.
    val state by viewModel.uiState.collectAsState()
    // Only actionState decides the overlay, so profile loading itself never shows it; this is
    // evaluated on every recomposition.
    val isLoading = state.actionState is UiState.Loading

    AppScreenBackground {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only onBack is wired straight to a click; the other callbacks go through the view
            // model. The button is declared before the full-size Column, so the Column is drawn
            // above it.
            IconButton(
                onClick = onBack,
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(12.dp)
                        .appFocusTarget(true),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Voltar",
                    modifier = Modifier.size(32.dp),
                    tint = BrandWhite,
                )
            }

            // Fills the whole screen and centres its children vertically, so the heading, cards
            // and error move together as one block.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 32.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Quem está assistindo?",
                    color = BrandWhite,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                // The 36 dp bottom padding is the gap between the subtitle and the card row.
                Text(
                    text = "Selecione um perfil ou adicione uma nova conta",
                    modifier = Modifier.padding(top = 8.dp, bottom = 36.dp),
                    textAlign = TextAlign.Center,
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // The horizontal scroll lets the Row grow to its content width. The surrounding
                // Box centres the row when it is narrower than the screen; when it is wider, the
                // user scrolls it instead.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One card per profile, in list order. Each lambda captures its own
                        // profile.id. With an empty list, only the add card appears.
                        state.profiles.forEach { profile ->
                            ProfileCard(
                                profile = profile,
                                onActivate = { viewModel.selectProfile(profile.id, onProfileActivated) },
                                onDelete = { viewModel.requestDelete(profile.id) },
                            )
                        }
                        // Always placed last, after every profile card.
                        NewProfileCard(onClick = { viewModel.prepareNewProfile(onNewProfile) })
                    }
                }

                // The safe cast yields null for any actionState other than Error, which hides the
                // text. The message shows only while that state lasts.
                val errorMessage = (state.actionState as? UiState.Error)?.message
                if (errorMessage != null) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.padding(top = 20.dp),
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }

    // The dialog exists only while pendingDeleteId is non-null. If no listed profile has that id,
    // the name falls back to an empty string, and the dialog still opens with empty quotes.
    state.pendingDeleteId?.let { deleteId ->
        val name = state.profiles.find { it.id == deleteId }?.username.orEmpty()
        // Dismissing by back press or outside tap and pressing Cancel both call cancelDelete, so
        // every way of closing without confirming goes through the same path.
        StyledAppAlertDialog(
            onDismissRequest = viewModel::cancelDelete,
            title = { Text("Remover perfil") },
            text = {
                Text(
                    text = "Excluir \"$name\" por completo? As credenciais serão removidas deste aparelho.",
                )
            },
            confirmButton = {
                Button(
                    onClick = { viewModel.confirmDelete(onActiveProfileDeleted) },
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                        ),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.appFocusTarget(true),
                ) { Text("Excluir perfil") }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::cancelDelete,
                    modifier = Modifier.appFocusTarget(true),
                ) { Text("Cancelar") }
            },
            containerColor = CardDark,
            titleContentColor = BrandWhite,
            textContentColor = TextSecondary,
            shape = RoundedCornerShape(12.dp),
        )
    }

    // Declared last so it draws above the screen content whenever isLoading is true.
    LoadingOverlay(visible = isLoading)
}

/**
 * Stacks a square tile that activates the profile above a separate Remover button that requests
 * deletion. These are two independent click targets, so activation and deletion cannot be
 * triggered by the same press. The tile's selected flag mirrors profile.isActive.
 */
@Composable
private fun ProfileCard(
    profile: UserProfile,
    onActivate: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier.width(ProfileCardSize),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FocusableSurface(
            onClick = onActivate,
            modifier = Modifier.size(ProfileCardSize),
            selected = profile.isActive,
            contentPadding = 0.dp,
        ) {
            // The graphite background fills the whole tile because contentPadding is 0 dp. The
            // inner column is centred within it.
            Box(modifier = Modifier.fillMaxSize().background(BackgroundGraphite), contentAlignment = Alignment.Center) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = BrandWhite,
                    )
                    // Two lines with an ellipsis keep long usernames inside the 150 dp square
                    // instead of pushing the tile taller.
                    Text(
                        text = profile.username,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                        color = BrandWhite,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The ATIVO label appears only on the active profile, alongside the selected
                    // highlight.
                    if (profile.isActive) {
                        Text(
                            text = "ATIVO",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // This 10 dp gap is one of the three values summed in the add card's spacer, so changing
        // it breaks the alignment of the row's columns.
        Spacer(modifier = Modifier.height(10.dp))
        // Uses a minimum width rather than a fixed one, so the button is at least as wide as the
        // tile but can grow if its content needs more room.
        FocusableSurface(
            onClick = onDelete,
            modifier = Modifier.widthIn(min = ProfileCardSize),
            contentPadding = 8.dp,
        ) {
            Text(
                text = "Remover",
                color = TextSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Same column width and tile size as a profile card, but with no selected state and no delete
 * button. Its bottom spacer reserves 10 + 18 + 16 = 44 dp in their place. The 16 equals twice the
 * delete button's 8 dp contentPadding, so any change to that padding, the gap or the label height
 * must be repeated in the sum.
 */
@Composable
private fun NewProfileCard(onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(ProfileCardSize),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FocusableSurface(
            onClick = onClick,
            modifier = Modifier.size(ProfileCardSize),
            contentPadding = 0.dp,
        ) {
            // Here the Column itself carries the fill and background, whereas ProfileCard wraps
            // its column in a Box. Vertical centring comes from Arrangement.Center.
            Column(
                modifier = Modifier.fillMaxSize().background(BackgroundGraphite),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Default.PersonAdd,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = TextSecondary,
                )
                // Uses the secondary colour like the icon, so the add card reads as an action
                // rather than a profile.
                Text(
                    text = "Novo perfil",
                    modifier = Modifier.padding(top = 8.dp),
                    color = TextSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        // Mesma altura do espaçador e do botão de remoção dos cards de perfil.
        Spacer(modifier = Modifier.height(10.dp + 18.dp + 16.dp))
    }
}
