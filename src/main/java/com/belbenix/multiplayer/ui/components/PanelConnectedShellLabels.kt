package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.domain.model.AccountInfo

// Button and field labels of the shell's sections and cards.

@Composable
internal fun openSupportLabel() = Text("Falar com o suporte")

@Composable
internal fun protectionLabel() = Text("Reativar proteção")

@Composable
internal fun supportLabel() = Text("Suporte")

@Composable
internal fun trialLabel() = Text("Teste gratuito")

@Composable
internal fun codeFieldLabel() = Text("Código de acesso")

@Composable
internal fun connectLabel() = Text("Conectar")

@Composable
internal fun refreshLabel() = Text("Atualizar acesso")

@Composable
internal fun closeSectionLabel() = Text("Fechar")

internal fun priorityActionLabel() = "Entendi"

internal fun fallbackActionLabel() = "Atualizar"

@Composable
internal fun ParentalPromptTitle() = Text("Conteúdo protegido")

/** The account badge of the device section: the username's initial in the accent colour. */
@Composable
internal fun accountHeader(compact: Boolean, accent: Color, account: State<AccountInfo?>) {
    Text(
        account.value?.username?.take(1)?.uppercase().orEmpty().ifBlank { "?" },
        modifier = Modifier.padding(horizontal = if (compact) 14.dp else 20.dp, vertical = if (compact) 8.dp else 12.dp),
        color = accent,
        fontWeight = FontWeight.Black,
        style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium,
    )
}

/** Content of the busy dialog: a spinner, a title and a line under it. */
@Composable
internal fun BusyDialogContent(title: String, subtitle: String) {
    Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFF142439), contentColor = Color.White) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CircularProgressIndicator()
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = Color(0xFFB4C4D9))
        }
    }
}
