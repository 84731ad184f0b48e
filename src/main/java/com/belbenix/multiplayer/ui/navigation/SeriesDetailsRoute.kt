/*
 * Serializable navigation route carrying one seriesId string; its fixed serial name stays the same
 * if the class is renamed.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.SeriesDetailsRoute")
data class SeriesDetailsRoute(val seriesId: String)
