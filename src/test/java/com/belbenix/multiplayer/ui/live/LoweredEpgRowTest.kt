package com.belbenix.multiplayer.ui.live

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.FocusableSurface__t7C8o4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoweredEpgRowTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun loweredRowComposesInTheLoweredBackgroundAndItsClickSelectsTheProgramme() {
        val selected = mutableStateOf<String?>(null)
        rule.setContent { LoweredScreen("Jornal da Noite", selected).invoke(currentComposer, 0) }

        rule.onNodeWithText("Jornal da Noite").performClick()

        rule.onNodeWithText("Jornal da Noite (selecionado)").assertExists()
    }
}

// The calls LiveScreenContent and EpgPanelItemContent41/46 make, written as they write them.
@Suppress("UNCHECKED_CAST")
private class LoweredScreen(private val title: String, private val selected: MutableState<String?>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        AppScreenBackground(null, null,
            rememberComposableLambda(-502173207, true, LoweredRow(title, selected), composer, 0x36) as Function2<Composer, Int, Unit>,
            composer, 0x180, 0x3)
    }
}

private class LoweredRow(private val title: String, private val selected: MutableState<String?>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        FocusableSurface__t7C8o4({ selected.value = title }, Modifier.fillMaxWidth(), false, null, null, null, null, 0f, 0L,
            rememberComposableLambda(127781535, true, RowText(title, selected), composer, 0x36), composer, 0x30000030, 0x1fc)
    }
}

@Suppress("UNCHECKED_CAST")
private class RowText(private val title: String, private val selected: MutableState<String?>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val text: @Composable () -> Unit = { Text(if (selected.value == title) "$title (selecionado)" else title) }
        (text as (Composer, Int) -> Unit)(composer, 0)
    }
}
