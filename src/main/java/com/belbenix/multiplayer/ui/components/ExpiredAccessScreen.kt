/*
 * Composables for an access-denied flow: a gate that shows one of two contents based on a single
 * flag, a full-screen expired-access screen, and an exit confirmation dialog. The expired screen
 * keeps no state of its own and passes all its text and callbacks unchanged to its content
 * composable.
 */
package com.belbenix.multiplayer.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AccessContentGate(denied: Boolean, deniedContent: @Composable () -> Unit, content: @Composable () -> Unit) {
    // Only one branch is composed at a time, so flipping denied discards any remembered state in
    // the other branch.
    if (denied) deniedContent() else content()
}

@Composable
fun ExpiredAccessScreen(title: String, message: String, username: String, device: String, deviceId: String, supportName: String, supportPhoto: String, supportPhone: String, contactUrl: String, status: String, busy: Boolean, onCopy: () -> Unit, onContact: () -> Unit, onRefresh: () -> Unit, onExit: () -> Unit, onRenew: (() -> Unit)? = null, alternatives: @Composable () -> Unit = {}) {
    // While this screen is shown, back presses go to onExit instead of leaving the screen.
    BackHandler { onExit() }
    AppFocusRoot(true, false, "expired-access") {
        // The background is drawn before safeDrawingPadding, so the dark fill reaches the screen
        // edges while the content stays clear of system bars and cutouts.
        BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF09111D)).safeDrawingPadding().padding(12.dp), contentAlignment = Alignment.Center) {
            ExpiredAccessScreenContent(alternatives, title, onExit, message, username, device, deviceId, supportPhone, status, supportPhoto, supportName, onCopy, contactUrl, onContact, busy, onRefresh, onRenew)
        }
    }
}

@Composable
fun ExitConfirmation(onCancel: () -> Unit, onExit: () -> Unit) {
    AppDialog(onCancel) {
        Surface(shape = RoundedCornerShape(22.dp), color = Color(0xFF14232D), contentColor = Color.White) {
            ExitConfirmationContent(onCancel, onExit)
        }
    }
}
