/*
 * Checks that AppFocusRoot moves D-pad focus between focus areas when ordinary directional search
 * finds no target. A single Row holds one Header item, two Menu items and an untagged body item.
 * The test clicks the second menu item to focus it and presses Right to reach the body. Up then
 * jumps to the header, and Down returns to the menu item focused last, not the first one in the
 * area. The television qualifier runs the activity as a TV device.
 */
package com.belbenix.multiplayer.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "television")
class AppFocusZonesTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun dpadAtAnEdgeHandsFocusToTheHeaderAndBackToTheLastMenuItem() {
        // One row: Up and Down find nothing on screen, so only the zones can move focus.
        rule.setContent {
            AppFocusRoot(enabled = true, hasHeader = true) {
                Row {
                    FocusableSurface(onClick = {}, focusArea = AppFocusArea.Header, modifier = Modifier.testTag("header")) { Text("Header") }
                    // menu1 sits before menu2, so landing on menu2 at the end shows that the Menu
                    // area returns to its last focused item and not simply its first.
                    FocusableSurface(onClick = {}, focusArea = AppFocusArea.Menu, modifier = Modifier.testTag("menu1")) { Text("Menu 1") }
                    FocusableSurface(onClick = {}, focusArea = AppFocusArea.Menu, modifier = Modifier.testTag("menu2")) { Text("Menu 2") }
                    FocusableSurface(onClick = {}, modifier = Modifier.testTag("body")) { Text("Body") }
                }
            }
        }
        // The click is what gives menu2 focus, and the final assertion depends on menu2 being the
        // menu item focused last.
        rule.onNodeWithTag("menu2").performClick()
        // Right has a neighbour inside the row, so this step needs no zone logic; only the Up and
        // Down presses depend on the focus areas.
        rule.onNodeWithTag("menu2").performKeyInput { pressKey(Key.DirectionRight) }
        rule.onNodeWithTag("body").assertIsFocused()

        rule.onNodeWithTag("body").performKeyInput { pressKey(Key.DirectionUp) }
        rule.onNodeWithTag("header").assertIsFocused()

        rule.onNodeWithTag("header").performKeyInput { pressKey(Key.DirectionDown) }
        // Down returns to menu2, not menu1, even though menu1 comes first in the row.
        rule.onNodeWithTag("menu2").assertIsFocused()
    }
}
