/*
 * Holds the live screen's icon content as composable lambdas stored in fields of one object, so
 * each lambda is built once and reused.
 */
package com.belbenix.multiplayer.ui.live

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary

/** Stateless icon content used by the live screen. */
object ComposableSingletonsLiveScreen {
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, tint = TextSecondary)
    }

    /**
     * Only icon here with a content description, read from the categories string resource when it
     * is composed.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Menu,
            contentDescription = stringResource(R.string.categories),
            tint = BrandWhite,
        )
    }

    /**
     * Same icon and tint as searchIcon, held as its own separate lambda.
     */
    internal val secondarySearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, tint = TextSecondary)
    }
}
