/*
 * Carries the HTTP status code alongside the panel's error message.
 */
package com.belbenix.multiplayer.data.remote

internal class PanelHttpException(
    val status: Int,
    message: String,
) : IllegalStateException(message)
