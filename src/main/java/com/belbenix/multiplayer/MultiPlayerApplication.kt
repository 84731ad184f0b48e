package com.belbenix.multiplayer

import android.app.Application
import com.belbenix.multiplayer.core.di.AppContainer

class MultiPlayerApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
