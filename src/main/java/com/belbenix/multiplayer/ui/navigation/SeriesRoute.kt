/*
 * Serializable navigation route object with no arguments, keyed by a fixed serial name rather than
 * the class name.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.SeriesRoute")
object SeriesRoute
