package com.belbenix.multiplayer.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.ui.theme.BackgroundGraphite
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary

// AccountScreen's six stateless lambdas in compiled form (Composer and $changed explicit), as
// ComposableSingletonsAccountScreenKt wraps them. Each skips when nothing changed and the composer
// may skip; otherwise it runs its content on that composer.

@Suppress("UNCHECKED_CAST")
private fun Composer.render(skip: Boolean, content: @Composable () -> Unit) {
    if (skip && skipping) skipToGroupEnd() else (content as (Composer, Int) -> Unit)(this, 0)
}

/** The back button's arrow. */
internal object AccountBackArrow : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) = composer.render((changed and 3) == 2) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Voltar",
            modifier = Modifier.size(32.dp),
            tint = BrandWhite,
        )
    }
}

/** The delete dialog's confirm button label. */
internal object DeleteConfirmLabel : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) =
        composer.render((changed and 17) == 16) { Text("Excluir perfil") }
}

/** The delete dialog's cancel button label. */
internal object DeleteCancelLabel : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) =
        composer.render((changed and 17) == 16) { Text("Cancelar") }
}

/** The delete dialog's title. */
internal object DeleteDialogTitle : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) = composer.render((changed and 3) == 2) { Text("Remover perfil") }
}

/** The label under each profile card. */
internal object RemoveProfileLabel : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) = composer.render((changed and 3) == 2) {
        Text(text = "Remover", color = TextSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/** The new-profile tile. */
internal object NewProfileTile : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) = composer.render((changed and 3) == 2) {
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
            Text(
                text = "Novo perfil",
                modifier = Modifier.padding(top = 8.dp),
                color = TextSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
