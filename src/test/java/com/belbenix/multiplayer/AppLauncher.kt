package com.belbenix.multiplayer

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * The start (README "Start", scripts/start.sh): does the host's part, then lets Robolectric create
 * MultiPlayerApplication and MainActivity, which run the app's own start-up. After the start and after each step
 * it prints what the screen shows: the texts of the Compose semantics tree, "> " before the focused node, fields as
 * `[label: value]`. Left out of the normal test run.
 *
 * Steps come from the system property `steps`, separated by ";", done in order: `click:TEXT` clicks the node
 * showing TEXT, `type:LABEL=VALUE` types into the field labelled LABEL, `key:NAME` presses a key (DPAD_UP,
 * DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, BACK, ENTER, ...), `wait:SECONDS` lets the app run that long.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MultiPlayerApplication::class, qualifiers = "w960dp-h540dp-land-television")
class AppLauncher {
    @Test
    fun start() {
        AppHost.prepare()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        AppHost.run(3_000)
        print("start")
        System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            val arg = step.substringAfter(':')
            when (step.substringBefore(':')) {
                "click" -> AppHost.click(arg)
                "type" -> AppHost.type(arg.substringBefore('='), arg.substringAfter('='))
                "key" -> scenario.onActivity { AppHost.key(it, arg) }
                "wait" -> AppHost.run((arg.toDouble() * 1000).toLong())
                else -> error("Unknown step: $step (click:TEXT, type:LABEL=VALUE, key:NAME, wait:SECONDS)")
            }
            AppHost.run(1_500)
            print(step)
        }
    }

    private fun print(title: String) {
        println("==== $title")
        AppHost.screen().forEach(::println)
    }
}

/**
 * The host's part of a start, shared by the start and the tests of it. The app runs with its own dispatchers on
 * Robolectric's main thread; this finds its Compose windows as the test tools do, through ViewRootForTest.
 */
internal object AppHost {
    private val roots = mutableListOf<ViewRootForTest>()

    /**
     * A network with internet access (Robolectric reports none otherwise), television mode (as the qualifier
     * says), the Keystore stand-in, the stand-ins.
     */
    fun prepare() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        AndroidKeyStoreStandIn.install()
        StandIns.reset()
        // A start is a fresh process. Robolectric keeps the process from test to test but empties the main looper
        // after each, which can drop the wake-up Compose's main-thread dispatcher (process-wide) had posted: it
        // would then never run again. Dropped too, with the work an earlier test left in it.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
        listOf("toRunTrampolined", "toRunOnFrame").forEach { name ->
            (AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main) as MutableList<*>).clear()
        }
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { name ->
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(main, false)
        }
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    /** Lets the app run [millis]: its threads in real time, the main looper (and so Compose's frames) alongside. */
    fun run(millis: Long) {
        val main = shadowOf(Looper.getMainLooper())
        repeat((millis / 100).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            // The due messages one at a time, with a frame's layout between them as on a device: a view that posts
            // itself until it has a size gets one, an effect finds the layout its composition made; the clock moves on.
            val end = SystemClock.uptimeMillis() + 100
            while (main.nextScheduledTaskTime.toMillis() in 1..end) {
                main.runOneTask()
                frame()
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, end - SystemClock.uptimeMillis())))
            frame()
        }
    }

    // What Compose's snapshot manager does on the main thread (its dispatcher, too, may be an earlier test's),
    // and the layout Android's frame would do: Robolectric draws no frames.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun frame() {
        Snapshot.sendApplyNotifications()
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    private fun windows(merged: Boolean): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.map {
        if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Whether a node on screen shows [text]. */
    fun shown(text: String): Boolean = windows(false).flatMap { it.all() }.any { text in it.texts() }

    /** Clicks the node that shows [text] (the clickable that holds it). */
    fun click(text: String) {
        val node = windows(true).flatMap { it.all() }.filter { text in it.texts() }
            .firstNotNullOfOrNull { found -> generateSequence(found) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            ?: error("Nothing to click shows \"$text\":\n" + screen().joinToString("\n"))
        node.config[SemanticsActions.OnClick].action?.invoke()
    }

    /** Types [value] into the field labelled [label]. */
    fun type(label: String, value: String) {
        val field = windows(true).flatMap { it.all() }.firstOrNull { SemanticsActions.SetText in it.config && label in it.texts() }
            ?: error("No field \"$label\":\n" + screen().joinToString("\n"))
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        val current = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(current + value))
    }

    /**
     * Presses the key KEYCODE_[name] as the remote control would: in the top window that shows (a dialog's when one
     * is open, the window of [activity] otherwise), whose decor view hands it to its activity or dialog.
     */
    fun key(activity: Activity, name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key: $name" }
        val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
        val window = roots.lastOrNull { it.view.isAttachedToWindow }?.view?.rootView ?: activity.window.decorView
        // A D-pad key no view takes moves the focus, as the view root does: from the focused view, or into the window.
        if (!window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) && direction != null) {
            val focused = window.findFocus()
            if (focused == null) window.restoreDefaultFocus() else focused.focusSearch(direction)?.requestFocus(direction)
        }
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** The texts on screen, one line per node, indented by depth; every window (dialogs too). */
    fun screen(): List<String> = windows(false).flatMap { lines(it, 0) }

    // The focused node's first line (its own text or its first descendant's) gets "> ".
    private fun lines(node: SemanticsNode, depth: Int): List<String> {
        val field = node.config.getOrNull(SemanticsProperties.EditableText)
        // A field shows as [label: value], its label being the texts drawn inside it.
        val all = if (field != null) {
            val label = node.all().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
            listOf("  ".repeat(depth) + "[${label.filter(String::isNotBlank).joinToString(" ")}: $field]")
        } else {
            val shown = node.texts().filter(String::isNotBlank)
            shown.map { "  ".repeat(depth) + it } + node.children.flatMap { lines(it, if (shown.isEmpty()) depth else depth + 1) }
        }
        if (node.config.getOrNull(SemanticsProperties.Focused) != true || all.isEmpty()) return all
        return listOf(all[0].replaceFirst(Regex("^( *)"), "$1> ")) + all.drop(1)
    }
}
