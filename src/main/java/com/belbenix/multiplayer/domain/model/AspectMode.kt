/*
 * Enum of three aspect modes, FIT, FILL and ZOOM, with no attached data.
 */
package com.belbenix.multiplayer.domain.model

enum class AspectMode {
    FIT,
    FILL,
    ZOOM
}
