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
    internal val lambda_1 = composableLambdaInstance(
        -175646685, false,
        AccountScreenLambda1
    ) as Function2<Composer, Int, Unit>

    /**
     * Lambdas 2 and 3 take RowScope as receiver; the others take only Composer and the Int flags.
     */
    internal val lambda_2 = composableLambdaInstance(
        -506196922, false,
        AccountScreenLambda2
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3 = composableLambdaInstance(
        -305599657, false,
        AccountScreenLambda3
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4 = composableLambdaInstance(
        1852058707, false,
        AccountScreenLambda4
    ) as Function2<Composer, Int, Unit>

    internal val lambda_5 = composableLambdaInstance(
        -653940763, false,
        AccountScreenLambda5
    ) as Function2<Composer, Int, Unit>

    internal val lambda_6 = composableLambdaInstance(
        -1419768788, false,
        AccountScreenLambda6
    ) as Function2<Composer, Int, Unit>
}
