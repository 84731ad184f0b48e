/*
 * Renders customer messages held in JSON panel state: a horizontally scrolling ticker, an inbox
 * card, link buttons and light inline markup. HeaderAnnouncement asks headerTicker for a message,
 * which is either a live ticker message or one built from the fixed_ticker settings, and shows it
 * in an embedded AnnouncementTicker. The ticker measures its own box and its text, then loops a
 * linear scroll animation. After each pass of a non-persistent message, it passes the message id
 * to the panel's readMessage action. InboxMessage formats the body with customerMessageText and
 * adds one button per URL through MessageLinks.
 */
package com.belbenix.multiplayer.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToInt

@Composable
internal fun AnnouncementTicker(message: JsonObject, modifier: Modifier = Modifier, embedded: Boolean = false) {
    val readMessage = LocalPanelActions.current.readMessage
    // The scroll loop runs for a long time, so it reads the latest readMessage through this holder
    // instead of restarting whenever the action changes.
    val currentRead = rememberUpdatedState(readMessage)
    val messageId = message.text("id")
    // Keyed on the id, so a new message gets a fresh offset rather than continuing the old one's
    // position.
    val offset = remember(messageId) { Animatable(0f) }
    // Both widths start at 0, meaning "not measured yet". The onSizeChanged callbacks below fill
    // them in.
    var containerWidth by remember { mutableIntStateOf(0) }
    var textWidth by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val scrollSpeed = message.text("scroll_speed")
    // Scroll speed in pixels per second.
    val pixelsPerSecond = with(density) {
        // A missing or unknown speed falls back to 48 dp/s. Converting from dp keeps the visible
        // speed the same across screen densities.
        when (scrollSpeed) {
            "slow" -> 28.dp
            "fast" -> 80.dp
            else -> 48.dp
        }.toPx()
    }
    // Collapsing every whitespace run, newlines included, into one space keeps the text on a
    // single line.
    val body = message.text("body")
        .replace(Regex("\\s+"), " ")
    val persistent = message.flag("persistent")
    // Any change to the message, text, measured widths, speed or persistence cancels the loop and
    // restarts it from the right edge.
    LaunchedEffect(messageId, body, containerWidth, textWidth, pixelsPerSecond, persistent) {
        // Waits until both sizes are known. The size callbacks change the keys, which relaunches
        // this effect.
        if (containerWidth <= 0 || textWidth <= 0) return@LaunchedEffect
        offset.snapTo(containerWidth.toFloat())
        // Scroll the text from the right edge until it leaves on the left, then start over.
        while (true) {
            val distance = containerWidth + textWidth
            // Example: a 300 px box and 900 px text at 96 px/s give 1200 / 96 = 12.5 s, so 12500
            // ms. A 100 px distance would give about 1042 ms, which is raised to the 1500 ms
            // floor.
            val durationMs = ((distance / pixelsPerSecond) * 1000).roundToInt().coerceAtLeast(1_500)
            offset.animateTo(
                targetValue = -textWidth.toFloat(),
                animationSpec = tween(durationMillis = durationMs, easing = LinearEasing),
            )
            // Runs after every completed pass, so the same id is reported again on each loop.
            // Persistent messages are never reported.
            if (!persistent) currentRead.value(message.text("id"))
            offset.snapTo(containerWidth.toFloat())
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (embedded) Color.Transparent else Color(0x55122A40))
            .padding(horizontal = if (embedded) 0.dp else 12.dp, vertical = if (embedded) 0.dp else 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // When embedded, the host supplies the frame, so the icon, tinted background and padding
        // are dropped.
        if (!embedded) {
            Icon(
                imageVector = Icons.Default.Notifications,
                contentDescription = "Aviso rolante",
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFFFD276),
            )
        }
        // The box takes the remaining width and clips the text scrolling outside it. Its measured
        // width becomes containerWidth.
        Box(
            modifier = Modifier
                .weight(1f)
                .clipToBounds()
                .onSizeChanged { containerWidth = it.width },
            contentAlignment = Alignment.TopStart,
        ) {
            // The unbounded wrapContentWidth lets the text measure its full single-line length
            // past the box, so textWidth is the true scroll length. The offset lambda reads the
            // animated value when the text is placed.
            Text(
                text = body,
                modifier = Modifier
                    .offset { IntOffset(offset.value.roundToInt(), 0) }
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .onSizeChanged { textWidth = it.width },
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * A status of "read" changes the heading and hides the button. While busy is true, the button is
 * disabled and not focusable.
 */
@Composable
internal fun InboxMessage(message: JsonObject, busy: Boolean, onRead: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF20364E),
        contentColor = Color.White,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Default.Notifications, contentDescription = null, tint = Color(0xFFFFD276))
                Text(if (message.text("status") == "read") "Mensagem lida" else "Nova mensagem", fontWeight = FontWeight.Bold)
            }
            // The formatted text and the link buttons both parse the same raw body.
            Text(customerMessageText(message.text("body")), style = MaterialTheme.typography.bodyLarge)
            MessageLinks(message.text("body"))
            if (message.text("status") != "read") Button(
                onClick = onRead,
                modifier = Modifier.align(Alignment.End).appFocusTarget(!busy),
                enabled = !busy,
            ) { Text("Entendi") }
        }
    }
}

/**
 * Adds one full-width button for each distinct http or https URL found in the body.
 */
@Composable
fun MessageLinks(body: String) {
    val context = LocalContext.current
    val links = remember(body) {
        Regex("""https?://[^\s<>]+""", RegexOption.IGNORE_CASE)
            .findAll(body)
            .map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '*', '`', '"') }
            .distinct()
            .toList()
    }
    for (link in links) {
        // The click handler is remembered for each context and link pair.
        val openLink = remember(context, link) {
            {
                try {
                    // If no app can open the URL, a toast is shown instead of letting the
                    // exception propagate.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Nenhum navegador disponível neste aparelho.", Toast.LENGTH_LONG).show()
                }
            }
        }
        // The label shows the URL's host, or the whole link when parsing finds no host.
        OutlinedButton(
            onClick = openLink,
            modifier = Modifier.fillMaxWidth().appFocusTarget(true),
        ) { Text("Abrir link · ${Uri.parse(link).host ?: link}", maxLines = 2) }
    }
}

/**
 * Turns *text* into bold and `text` into monospace. Spans are single-line, cannot nest and cannot
 * be empty. Example: "a *b* `c`" yields "a ", bold "b", " ", monospace "c". A lone asterisk stays
 * literal.
 */
fun customerMessageText(value: String): AnnotatedString = buildAnnotatedString {
    var index = 0
    Regex("""\*([^*\n]+)\*|`([^`\n]+)`""").findAll(value).forEach { match ->
        append(value.substring(index, match.range.first))
        pushStyle(
            if (match.groupValues[1].isNotEmpty()) SpanStyle(fontWeight = FontWeight.Bold)
            else SpanStyle(fontFamily = FontFamily.Monospace)
        )
        // Group 1 needs at least one character, so an empty group 1 means the backtick alternative
        // matched.
        append(match.groupValues[1].ifEmpty { match.groupValues[2] })
        pop()
        // The range end is inclusive, so +1 moves past the closing marker.
        index = match.range.last + 1
    }
    append(value.substring(index))
}

internal fun JsonObject.headerTicker(): JsonObject? {
    // A non-blank ticker message with status pending or delivered takes priority over the fixed
    // ticker.
    items("messages")
        .firstOrNull { it.text("delivery_type") == "ticker" && it.text("body").isNotBlank() && it.text("status") in setOf("pending", "delivered") }
        ?.let { return it }
    val fixed = obj("fixed_ticker")
    // The fixed ticker is used only when it is enabled and its body is not blank.
    if (!fixed.flag("enabled") || fixed.text("body").isBlank()) return null
    // The built message always has the id "fixed-support" and is marked persistent, so the ticker
    // never reports it as read. Its body reads "title: body", or just the body when the title is
    // blank. A missing speed becomes "normal", which scrolls at 48 dp/s.
    return JsonObject(
        mapOf(
            "id" to JsonPrimitive("fixed-support"),
            "body" to JsonPrimitive(listOf(fixed.text("title"), fixed.text("body")).filter(String::isNotBlank).joinToString(": ")),
            "scroll_speed" to JsonPrimitive(fixed.text("speed", "normal")),
            "persistent" to JsonPrimitive(true),
        ),
    )
}

@Composable
internal fun HeaderAnnouncement(modifier: Modifier = Modifier) {
    // Nothing is drawn when there is no panel state or no ticker to show.
    val message = LocalPanelState.current?.headerTicker() ?: return
    Surface(
        modifier = modifier.heightIn(min = 30.dp),
        shape = RoundedCornerShape(7.dp),
        color = Color(0xD90B2436),
        contentColor = Color.White,
        border = BorderStroke(1.dp, Color(0x8852BDD7)),
    ) {
        AnnouncementTicker(message, modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp), embedded = true)
    }
}
