package com.belbenix.multiplayer.core.network

import android.content.Context
import com.belbenix.multiplayer.R

/**
 * The panel base URL. It is the setting R.string.panel_url, handed on as it is. [init] gives it the
 * application context before the first panel call.
 */
object PanelUrl {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun decode(): String = appContext.getString(R.string.panel_url)
}
