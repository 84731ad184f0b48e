/*
 * Renders the connected panel shell. It turns the panel client's JSON state and the auth
 * repository's account into Compose state. Its effects stop playback, log out or block access when
 * the panel reports blocking, revocation, maintenance, expiry or session invalidation. It then
 * shows either the maintenance screen or PanelConnectedShellDialogs with the panel state and an
 * action set provided as composition locals. The mutable holders created here (section, status,
 * busy, PIN, pending action) go both to the dialogs and to the action lambdas, so both sides read
 * and write the same values. PaymentView and LocalQrCode show payment details with a QR code built
 * on the device.
 */
package com.belbenix.multiplayer.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.automaticNotice
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.paymentsVisible
import com.belbenix.multiplayer.data.repository.pendingInboxMessages
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.theme.readableOn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Encodes value as a QR code locally and draws it at 200dp on white; if encoding fails, the result
 * is null and nothing is drawn.
 */
@Composable
fun LocalQrCode(value: String, modifier: Modifier = Modifier) {
    // Keyed on value, so the 480x480 pixel loop runs again only when the encoded text changes, not
    // on every recomposition.
    val bitmap = remember(value) {
        runCatching {
            // Error correction level H with a 4-module quiet zone keeps the code scannable from a
            // screen; any encoder exception is caught by runCatching.
            val matrix = QRCodeWriter().encode(
                value,
                BarcodeFormat.QR_CODE,
                480,
                480,
                mapOf(
                    EncodeHintType.MARGIN to 4,
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H
                )
            )
            // Copies the bit matrix one pixel at a time: set bits become black, others white, at
            // the same 480x480 size as the matrix.
            Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).also { image ->
                repeat(480) { y ->
                    repeat(480) { x ->
                        image.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                    }
                }
            }
        }.getOrNull()
    }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "QR Code para escanear com o celular",
            modifier = modifier.size(200.dp).background(Color.White)
        )
    }
}

/**
 * Shows whichever payment fields are present: a QR code, a Pix key, a description and an open
 * button; the support notice appears when the QR, URL and key are all blank.
 */
@Composable
internal fun PaymentView(data: JsonObject) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // text returns a non-null string here, so a blank "qr" becomes null and suppresses the QR
        // image.
        val qr = text(data, "qr").ifBlank { null }
        qr?.let { LocalQrCode(qr) }
        val key = text(data, "key")
        if (key.isNotBlank()) Text("Chave Pix: $key")
        Text(text(data, "description"))
        val url = text(data, "url")
        // Only http and https URLs get a button, so other URI schemes are never handed to an
        // external activity.
        if (url.startsWith("https://") || url.startsWith("http://")) Button(
            onClick = {
                runCatching {
                    // runCatching keeps a missing browser or handler from crashing the panel; the
                    // tap then does nothing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            },
            modifier = Modifier.appFocusTarget(true)
        ) { Text("Abrir pagamento") }
        if (qr == null && url.isBlank() && key.isBlank()) Text("Pagamento ainda não configurado. Fale com o suporte.")
    }
}

/**
 * Hosts every signed-in screen. It reacts to panel and account state changes and provides the
 * action lambdas that child screens call to navigate, refresh, report or request a PIN.
 */
@Composable
fun PanelConnectedShell(
    container: AppContainer,
    onSessionReady: () -> Unit,
    onSessionInvalid: () -> Unit,
    content: @Composable () -> Unit
) {
    val panelClient = container.panelClient
    val configuration = LocalConfiguration.current
    val compactScreen = configuration.screenHeightDp < 500
    val state by panelClient.state.collectAsState()
    val loadError = panelClient.error.collectAsState()
    val publicError = panelClient.publicError.collectAsState()
    val publicLoaded = panelClient.publicLoaded.collectAsState()
    val accountInfo by container.authRepository.observeAccountInfo().collectAsState(null)
    val accessProblem by container.authRepository.accessProblem.collectAsState()
    val signedIn = accountInfo != null
    val sessionInvalidations by panelClient.sessionInvalidations.collectAsState()
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val recordingPlayback = remember { mutableStateOf<() -> Unit>({ }) }
    val section = remember { mutableStateOf("") }
    val confirmingExit = remember { mutableStateOf(false) }
    val expiredRenewal = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val parentalPrompt = container.playerManager.parentalPrompt.collectAsState()
    val parentalPin = remember { mutableStateOf("") }
    val parentalError = remember { mutableStateOf("") }
    val reportContext = remember { mutableStateOf(ContentReportContext()) }
    val protectedAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val code = remember { mutableStateOf("") }
    // Before the first panel state arrives, every lookup below reads from an empty object.
    val data: JsonObject = state ?: JsonObject(emptyMap())
    val maintenance = obj(data, "maintenance")
    val blocked = flag(data, "blocked")
    val maintenanceEnabled = flag(maintenance, "enabled")
    val profiles = items(data, "profiles")
    val currentAccessId = panelClient.activeAccessId(accountInfo?.username.orEmpty())
    // Keeps broadcast messages (blank access_id) and those addressed to the active access; others
    // never reach the inbox, sound or notice logic.
    val messages = items(data, "messages")
        .filter { text(it, "access_id").isBlank() || text(it, "access_id") == currentAccessId }
    // Any access problem hides all messages, so automatic notices, sounds and delivery
    // acknowledgements see an empty list.
    val visibleMessages = if (signedIn && accessProblem == null) messages else emptyList()
    val protectedPendingMessages = if (signedIn) {
        pendingInboxMessages(data).filter { text(it, "access_id").isBlank() || text(it, "access_id") == currentAccessId }
    } else {
        emptyList()
    }
    val automaticNoticePreferences = remember(context) {
        context.getSharedPreferences("automatic_notice_limits", Context.MODE_PRIVATE)
    }
    // Id of the message currently shown as the blocking notice. It starts null, and because text
    // returns a string it then matches no message.
    val shownProtectedMessageId = remember { mutableStateOf<String?>(null) }
    val protectedMessage = visibleMessages.firstOrNull {
        // A notice stays up only while its message is still pending or delivered; once the server
        // reports another status, protectedMessage becomes null and the notice closes.
        text(it, "id") == shownProtectedMessageId.value &&
            text(it, "status") in setOf("pending", "delivered")
    }
    // Aviso automático: no máximo um por intervalo, controlado por "last_shown".
    LaunchedEffect(visibleMessages, section.value, blocked, maintenanceEnabled) {
        // protectedMessage is the value captured when the effect launched. Nothing new is chosen
        // while a notice is open, and the id is cleared otherwise.
        if (protectedMessage == null) {
            shownProtectedMessageId.value = null
            if (section.value.isEmpty() && !blocked && !maintenanceEnabled) {
                val now = System.currentTimeMillis()
                val selectedCandidate = automaticNotice(
                    visibleMessages,
                    now,
                    automaticNoticePreferences.getLong("last_shown", 0L)
                )
                // last_shown is saved before the notice is shown, so the next pick is limited even
                // if the app closes while it is open.
                if (selectedCandidate != null) {
                    automaticNoticePreferences.edit().putLong("last_shown", now).apply()
                    shownProtectedMessageId.value = text(selectedCandidate, "id")
                }
            }
        }
    }

    val supportObject = obj(data, "support")
    val supportUrl = text(supportObject, "url").ifBlank {
        val digits = text(supportObject, "whatsapp").filter(Char::isDigit)
        if (digits.isBlank()) "" else "https://wa.me/$digits"
    }
    val features = obj(obj(data, "customization"), "features")
    val payments = paymentsVisible(data)

    // Remembered once for the shell; API 28 and above decode animated images with ImageDecoder,
    // older devices use Coil's GIF decoder.
    val imageLoader = remember {
        ImageLoader.Builder(context)
            .components {
                add(if (Build.VERSION.SDK_INT >= 28) ImageDecoderDecoder.Factory() else GifDecoder.Factory())
            }
            .build()
    }
    // Sessão invalidada pelo servidor: encerra a reprodução e a conta local.
    LaunchedEffect(sessionInvalidations) {
        // sessionInvalidations is a counter. Teardown runs for any positive value, and that exact
        // value is acknowledged only after logout and the callback.
        if (sessionInvalidations > 0) {
            container.playerManager.stopPlayback()
            container.authRepository.logout()
            panelClient.setSignedIn(false)
            panelClient.setActiveUsername("")
            section.value = ""
            onSessionInvalid()
            panelClient.acknowledgeSessionInvalidation(sessionInvalidations)
        }
    }
    val accessState = text(data, "access_state")
    LaunchedEffect(accessState, signedIn) {
        // Reads access_state from the current data rather than the key; teardown runs only while
        // signed in, so a revoked state with no account does nothing.
        if (text(data, "access_state") == "revoked" && signedIn) {
            container.playerManager.stopPlayback()
            container.authRepository.logout()
            panelClient.setSignedIn(false)
            panelClient.setActiveUsername("")
            section.value = ""
            onSessionInvalid()
        }
    }
    // This runs on every resume, so a session restored while paused is reported. One the app already had
    // when it paused (or started with) is not: each resume would reload the app, and a start the access
    // check sent to login would be reloaded past it.
    LaunchedEffect(lifecycle) {
        // While resumed, collect never returns. Pausing cancels it, which freezes hadSession at
        // the account state seen just before the pause.
        var hadSession = container.authRepository.hasActiveSession()
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (!hadSession && container.authRepository.hasActiveSession()) onSessionReady()
            container.authRepository.observeAccountInfo().collect { hadSession = it != null }
        }
    }
    // The keys include each profile's id, revision and password, so any profile edit reruns the
    // access check even when profile_revision stays the same.
    LaunchedEffect(
        blocked,
        text(data, "profile_revision"),
        profiles.map { "${text(it, "id")}:${text(it, "revision")}:${text(it, "password")}" }
    ) {
        if (blocked) {
            container.playerManager.stopPlayback()
            // A block message from the panel wins over the default text, and setting accessProblem
            // also triggers the stop-playback effect below.
            container.authRepository.accessProblem.value = text(data, "message", "Acesso bloqueado pelo administrador.")
        } else if (flag(data, "profiles_authoritative")) {
            // Captured before refreshAccess so that only a problem cleared by this refresh calls
            // onSessionReady.
            val hadProblem = container.authRepository.accessProblem.value != null
            try {
                container.authRepository.refreshAccess()
                // Só libera a sessão se o problema de acesso deixou de existir.
                if (
                    hadProblem &&
                    container.authRepository.accessProblem.value == null &&
                    container.authRepository.hasActiveSession()
                ) {
                    onSessionReady()
                }
            } catch (_: Throwable) {
                // Falhas na verificação são ignoradas.
            }
        }
    }
    LaunchedEffect(accessProblem) {
        // Playback is stopped for every kind of access problem, including ones set by the effects
        // above.
        if (accessProblem != null) container.playerManager.stopPlayback()
    }
    // Vencimento do acesso: bloqueia e para a reprodução no instante em que expira.
    LaunchedEffect(accountInfo) {
        // A missing or non-numeric expiration skips the timer, and zero or below means no expiry.
        // A new accountInfo cancels a pending wait.
        val expires = accountInfo?.expirationDate?.toLongOrNull() ?: return@LaunchedEffect
        if (expires > 0L) {
            // expirationDate is read as epoch seconds. For example, expires 1,000,100 and now
            // 1,000,000.5 s gives (100) * 1000 = 100,000 ms. A past date gives a negative value,
            // clamped to 0 so the block applies at once.
            val remaining = (expires - System.currentTimeMillis() / 1000) * 1000
            delay(remaining.coerceAtLeast(0))
            container.authRepository.accessProblem.value = "Acesso vencido. Fale com o suporte para renovar."
            container.playerManager.stopPlayback()
        }
    }
    LaunchedEffect(container.playerManager) {
        container.playerManager.qualityChanges.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
    LaunchedEffect(accountInfo) {
        // Pushes sign-in state and username to the client before refreshClient, so the refresh is
        // made for the current account; refresh failures are ignored.
        panelClient.setSignedIn(signedIn)
        panelClient.setActiveUsername(accountInfo?.username.orEmpty())
        runCatching { refreshClient(panelClient) }
    }
    LaunchedEffect(lifecycle) {
        // The sync loop runs only while resumed; pausing cancels it and each resume starts a new
        // loop.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            runPanelSyncLoop(panelClient)
        }
    }
    LaunchedEffect(section.value, protectedPendingMessages.size) {
        // Closes the messages section as soon as the inbox empties while it is open, matching the
        // check in the navigation action below.
        if (section.value == "Mensagens" && protectedPendingMessages.isEmpty()) {
            section.value = ""
            Toast.makeText(context, "Nenhuma mensagem", Toast.LENGTH_SHORT).show()
        }
    }
    // Keyed on id and status pairs, so delivery is acknowledged again whenever a message arrives
    // or changes status; failures are ignored.
    LaunchedEffect(visibleMessages.map { text(it, "id") to text(it, "status") }) {
        runCatching { panelClient.acknowledgeDelivered() }
    }
    val resumeAfterMessage = remember { mutableStateOf(false) }
    // If pauseForMessage returns true, playback is resumed when the notice closes. Blocking or
    // maintenance drops that flag and stops playback entirely.
    LaunchedEffect(blocked, maintenanceEnabled, protectedMessage?.let { text(it, "id") }) {
        if (!blocked && !maintenanceEnabled) {
            if (protectedMessage != null) {
                if (container.playerManager.pauseForMessage()) resumeAfterMessage.value = true
            } else {
                container.playerManager.finishMessage(resumeAfterMessage.value)
                resumeAfterMessage.value = false
            }
        } else {
            resumeAfterMessage.value = false
            container.playerManager.finishMessage(false)
            container.playerManager.stopPlayback()
        }
    }
    // Ids already counted for the sound. It lives only as long as this composable, and add returns
    // false for an id already present, so each id counts once.
    val notifiedMessages = remember { mutableSetOf<String>() }
    // Toca o som de notificação para mensagens novas, no máximo uma vez por minuto.
    LaunchedEffect(visibleMessages.map { text(it, "id") }) {
        // Unread ids are recorded even when the 60-second limit then skips the sound, so those
        // messages never ring later.
        val unseen = visibleMessages.filter { text(it, "status") != "read" && notifiedMessages.add(text(it, "id")) }
        val now = System.currentTimeMillis()
        if (unseen.isNotEmpty() && now - automaticNoticePreferences.getLong("last_sound", 0L) >= 60_000L) {
            automaticNoticePreferences.edit().putLong("last_sound", now).apply()
            runCatching {
                RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
            }
        }
    }
    val remoteFocus = remoteFocusEnabled()
    val protectedDismissFocus = remember { FocusRequester() }
    LaunchedEffect(protectedMessage?.let { text(it, "id") }) {
        if (protectedMessage != null && remoteFocus) {
            // The short delay lets the notice's dismiss button be laid out before it takes remote
            // focus; requestFocus errors are ignored.
            delay(150)
            runCatching { protectedDismissFocus.requestFocus() }
        }
    }
    // An accent missing from customization uses the default, and an unparsable one makes
    // parseColor throw; both give the same blue.
    val accent = runCatching { Color(android.graphics.Color.parseColor(text(obj(data, "customization"), "accent", "#367cff"))) }
        .getOrDefault(Color(0xFF367CFF))
    // Background and surface are fixed dark colours with white text. Only primary and secondary
    // follow the panel accent, with readableOn choosing their text colour.
    val onAccent = readableOn(accent)
    val customScheme = MaterialTheme.colorScheme.copy(
        primary = accent,
        onPrimary = onAccent,
        secondary = accent,
        onSecondary = onAccent,
        background = Color(0xFF080F1B),
        onBackground = Color.White,
        surface = Color(0xFF101B2B),
        onSurface = Color.White
    )

    // Executa uma ação por vez, exibindo o erro em "status".
    fun perform(work: suspend () -> Unit) = perform(scope, busy, status, work)

    // In maintenance, the early return skips the composition locals and dialogs entirely, so only
    // the maintenance screen and exit prompt can show.
    MaterialTheme(colorScheme = customScheme) {
        if (maintenanceEnabled) {
            // Back opens the exit prompt instead of leaving the activity.
            BackHandler { confirmingExit.value = true }
            MaintenanceScreen(
                maintenance,
                text(obj(data, "branding"), "app_name", "MultiPlayer"),
                accountInfo?.username.orEmpty(),
                panelClient.deviceId,
                busy.value,
                status.value,
                { perform { refreshPanelStatus(panelClient, status) } },
                { clipboard.setText(AnnotatedString(accountInfo?.username.orEmpty())) },
                { confirmingExit.value = true }
            )
            if (confirmingExit.value) {
                ExitConfirmation(
                    { confirmingExit.value = false },
                    {
                        // Playback is stopped before finishing so it does not continue after the
                        // activity closes; a non-Activity context only stops playback.
                        container.playerManager.stopPlayback()
                        (context as? Activity)?.finish()
                    }
                )
            }
            return@MaterialTheme
        }
        CompositionLocalProvider(
            LocalPanelState provides state,
            LocalPanelActions provides PanelActions(
                panelClient.deviceId,
                { target: String ->
                    if (target == "Mensagens" && protectedPendingMessages.isEmpty()) {
                        // Opening the messages section with an empty inbox shows a toast instead;
                        // any other target opens and clears the previous status text.
                        section.value = ""
                        Toast.makeText(context, "Nenhuma mensagem", Toast.LENGTH_SHORT).show()
                    } else {
                        section.value = target
                        status.value = ""
                    }
                },
                { perform { refreshPanel(panelClient) } },
                { playback: () -> Unit -> recordingPlayback.value = playback },
                { report: ContentReportContext ->
                    reportContext.value = report
                    // Storing the report context first means the report section opens with the
                    // item that was reported.
                    section.value = "Relatar conteúdo"
                    status.value = ""
                },
                { action: () -> Unit ->
                    protectedAction.value = action
                    // Clears any earlier PIN and error so the parental prompt starts empty for
                    // each new protected action.
                    parentalPin.value = ""
                    parentalError.value = ""
                },
                { confirmingExit.value = true },
                { id: String ->
                    scope.launch { acknowledgeDeliveryById(panelClient, id) }
                }
            )
        ) {
            Box(Modifier.fillMaxSize()) {
                // accessProblem and account are passed as rememberUpdatedState holders, so lambdas
                // held by the dialogs read the latest values rather than those from when they were
                // created.
                PanelConnectedShellDialogs(
                    payments = payments,
                    container = container,
                    context = context,
                    maintaining = maintenanceEnabled,
                    blocked = blocked,
                    priority = protectedMessage,
                    accessProblem = rememberUpdatedState(accessProblem),
                    supportUrl = supportUrl,
                    client = panelClient,
                    support = supportObject,
                    clipboard = clipboard,
                    account = rememberUpdatedState(accountInfo),
                    scope = scope,
                    onSessionReady = onSessionReady,
                    status = status,
                    busy = busy,
                    confirmingExit = confirmingExit,
                    expiredRenewal = expiredRenewal,
                    data = data,
                    profiles = profiles,
                    content = content,
                    screen = configuration,
                    section = section,
                    compact = compactScreen,
                    publicLoaded = publicLoaded,
                    connectionError = loadError,
                    accent = accent,
                    signedIn = signedIn,
                    inbox = protectedPendingMessages,
                    code = code,
                    recordingPlayback = recordingPlayback,
                    reportContext = reportContext,
                    publicError = publicError,
                    parentalPrompt = parentalPrompt,
                    protectedAction = protectedAction,
                    parentalPin = parentalPin,
                    parentalError = parentalError,
                    maintenance = maintenance,
                    gifLoader = imageLoader,
                    priorityFocus = protectedDismissFocus
                )
            }
        }
    }
}

/**
 * Runs one user action at a time in scope, using busy as a lock and status to show the error.
 */
internal fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    work: suspend () -> Unit
) {
    // Calls made while another action is running are dropped, not queued.
    if (busy.value) return
    busy.value = true
    // The previous error is cleared before the new work starts.
    status.value = ""
    scope.launch {
        try {
            work()
        } catch (e: Exception) {
            // Only Exception is caught; a null message falls back to the generic text.
            status.value = e.message ?: "Não foi possível concluir."
        } finally {
            // The finally block clears busy after success or any failure, so later actions are not
            // locked out.
            busy.value = false
        }
    }
}
