package com.belbenix.multiplayer.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belbenix.multiplayer.AndroidKeyStoreStandIn
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.network.PanelUrl
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's container on the stand-ins, signed in with each of [accounts] in turn (made active by this call), so each
 * is a saved profile and the last one is active.
 */
internal fun signedInApp(vararg accounts: Pair<String, String>): AppContainer {
    val context = RuntimeEnvironment.getApplication()
    // The host's part: a network with internet access, as on a connected TV.
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    AndroidKeyStoreStandIn.install()
    PanelUrl.init(context)
    StandIns.reset()
    return AppContainer(context).also { app ->
        accounts.forEach { (username, password) ->
            StandIns.activate(username)
            runBlocking { app.authRepository.login(username, password, remember = true) }
        }
    }
}
