package com.belbenix.multiplayer.core.network

/**
 * The Xtream server (the panel DNS) the app talks to now. PanelRepository sets it when the active
 * DNS is saved or restored; Retrofit and the playback URLs read it on every call.
 */
object ActiveServer {
    @Volatile
    var baseUrl: String = ""
}
