/*
 * Steps StateContent through each UiState in turn by changing one mutableStateOf value inside a
 * single composition. Loading shows an indeterminate progress bar, and Success and Refreshing both
 * render the content lambda with their data. Empty shows a fixed message, while Offline and Error
 * each offer a retry button wired to onRetry.
 */
package com.belbenix.multiplayer.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.core.util.UiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StateContentTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun eachStateShowsItsContentAndTheFailuresOfferRetry() {
        var state by mutableStateOf<UiState<String>>(UiState.Loading)
        var retries = 0
        rule.setContent { StateContent(state, onRetry = { retries++ }) { Text("Dados: $it") } }
        // Loading is identified by a progress semantics node with indeterminate range info, not by
        // text.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()

        state = UiState.Success("canais")
        rule.onNodeWithText("Dados: canais").assertExists()
        // Refreshing keeps showing data while new data loads.
        state = UiState.Refreshing("antigos")
        rule.onNodeWithText("Dados: antigos").assertExists()

        state = UiState.Empty
        rule.onNodeWithText("Nenhum conteúdo encontrado.").assertExists()

        state = UiState.Offline
        rule.onNodeWithText("Sem conexão").assertExists()
        // First retry, counted from the Offline state.
        rule.onNodeWithText("Tentar novamente").performClick()

        state = UiState.Error("Falha ao carregar")
        // Error shows the message it carries.
        rule.onNodeWithText("Falha ao carregar").assertExists()
        rule.onNodeWithText("Tentar novamente").performClick()
        // One click in Offline and one in Error make 2; no other state's screen is clicked.
        assertEquals(2, retries)
    }
}
