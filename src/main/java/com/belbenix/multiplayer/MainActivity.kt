/*
 * Hosts the app's single Compose screen. It restores a saved session off the main thread and shows
 * a splash until a start route is chosen. It then renders the navigation host inside a shell that
 * can switch routes when the session becomes ready or invalid. Window callbacks keep the screen on
 * while the activity is resumed and hide the system bars whenever focus returns. Playback stops
 * when the activity leaves the foreground, and the player is released only on a real finish;
 * configuration changes are excluded in both cases.
 */
package com.belbenix.multiplayer

import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.components.AppLaunchSplash
import com.belbenix.multiplayer.ui.components.PanelConnectedShell
import com.belbenix.multiplayer.ui.navigation.HomeRoute
import com.belbenix.multiplayer.ui.navigation.LoadingRoute
import com.belbenix.multiplayer.ui.navigation.LoginRoute
import com.belbenix.multiplayer.ui.navigation.MultiPlayerNavHost
import com.belbenix.multiplayer.ui.theme.MultiPlayerTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        // The flag is cleared before super so the screen may turn off again while the activity is
        // paused.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden again on every focus gain, because with the transient behavior a
        // swipe shows them only briefly.
        if (hasFocus) {
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
            val insetsController = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
            insetsController.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as MultiPlayerApplication
        val viewModelFactory = AppViewModelFactory(app.container)

        setContent {
            // Incremented on reload/sign-out so MultiPlayerNavHost fully resets.
            var authEpoch by remember { mutableStateOf(0) }
            // Null means the start route is still being decided, so the splash is shown.
            var startupDestination by remember { mutableStateOf<Any?>(null) }

            // The Unit key makes this run once when the content enters composition, not on each
            // recomposition.
            LaunchedEffect(Unit) {
                val started = SystemClock.elapsedRealtime()
                val destination = withContext(Dispatchers.IO) {
                    val session = app.container.authRepository.restoreSession()
                    // No session leads to login. A session with a ready catalog goes home.
                    // Anything else goes to loading.
                    when {
                        session == null -> LoginRoute
                        app.container.catalogRepository.isCatalogReady() -> HomeRoute
                        else -> LoadingRoute
                    }
                }
                // For example, if the restore reaches LoginRoute after 200 ms, remaining is 1300
                // and the splash waits that long. If it reaches HomeRoute after 900 ms, remaining
                // is negative and there is no delay.
                val minSplashMillis = if (destination == LoginRoute) 1500L else 600L
                val elapsed = SystemClock.elapsedRealtime() - started
                val remaining = minSplashMillis - elapsed
                if (remaining > 0) {
                    delay(remaining)
                }
                startupDestination = destination
            }

            MultiPlayerTheme {
                val destination = startupDestination
                if (destination == null) {
                    AppLaunchSplash()
                } else {
                    // Both callbacks set a new start route and bump authEpoch. Changing the route
                    // alone would not restart a nav host that is already built.
                    PanelConnectedShell(
                        container = app.container,
                        onSessionReady = {
                            startupDestination = LoadingRoute
                            authEpoch++
                        },
                        onSessionInvalid = {
                            startupDestination = LoginRoute
                            authEpoch++
                        }
                    ) {
                        // A new authEpoch discards this subtree, so the nav host and its back
                        // stack are rebuilt from the current startupDestination.
                        key(authEpoch) {
                            MultiPlayerNavHost(
                                container = app.container,
                                startDestination = destination,
                                factory = viewModelFactory
                            )
                        }
                    }
                }
            }
        }

    }

    override fun onStop() {
        // This is skipped during a configuration change, so audio keeps playing while the activity
        // is recreated.
        if (!isChangingConfigurations) {
            // App goes to background (including recents) – stop audio immediately.
            (application as MultiPlayerApplication).container.playerManager.stopPlayback()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // The player is released only when the activity is finishing for good. A recreate for a
        // configuration change keeps it.
        if (isFinishing && !isChangingConfigurations) {
            (application as MultiPlayerApplication).container.playerManager.release()
        }
        super.onDestroy()
    }
}
