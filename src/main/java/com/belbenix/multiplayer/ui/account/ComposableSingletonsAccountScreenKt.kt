package com.belbenix.multiplayer.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambdas of the account screen, created once and shared. The Compose compiler makes its
 * own ComposableSingletons$AccountScreenKt, so this one is named without the "$".
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsAccountScreenKt {

    /**
     * Each integer is that lambda's fixed composition key and must stay unique here. False marks
     * the lambda as untracked, so the same instance is reused rather than swapped on
     * recomposition.
     */
    internal val backArrow = composableLambdaInstance(
        -175646685, false,
        AccountBackArrow
    ) as Function2<Composer, Int, Unit>

    /**
     * The two button labels take RowScope as receiver; the others take only Composer and the Int flags.
     */
    internal val deleteConfirmLabel = composableLambdaInstance(
        -506196922, false,
        DeleteConfirmLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val deleteCancelLabel = composableLambdaInstance(
        -305599657, false,
        DeleteCancelLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val deleteDialogTitle = composableLambdaInstance(
        1852058707, false,
        DeleteDialogTitle
    ) as Function2<Composer, Int, Unit>

    internal val removeProfileLabel = composableLambdaInstance(
        -653940763, false,
        RemoveProfileLabel
    ) as Function2<Composer, Int, Unit>

    internal val newProfileTile = composableLambdaInstance(
        -1419768788, false,
        NewProfileTile
    ) as Function2<Composer, Int, Unit>
}
