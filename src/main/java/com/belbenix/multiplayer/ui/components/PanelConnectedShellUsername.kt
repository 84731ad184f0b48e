/*
 * Shows the current account's username as a medium title in a row, reading the state on each
 * composition; a null account gives empty text.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.belbenix.multiplayer.domain.model.AccountInfo

internal class PanelConnectedShellUsername(private val account: State<AccountInfo?>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            account.value?.username.orEmpty(),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
