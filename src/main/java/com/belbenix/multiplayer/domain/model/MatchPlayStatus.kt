/*
 * Classifies a match as live, not yet started, or finished.
 */
package com.belbenix.multiplayer.domain.model

enum class MatchPlayStatus { LIVE, UPCOMING, FINISHED }
