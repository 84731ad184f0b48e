/*
 * Serializable navigation route with no arguments; its fixed serial name stays the same if the
 * class is renamed or moved.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.ui.navigation.RecordingsRoute")
object RecordingsRoute
