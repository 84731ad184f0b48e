package com.belbenix.multiplayer

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the stand-in servers of stubs/ (`python3 stubs/servers.py`) once per test JVM and gives their URLs.
 * The panel listens on 8780, where the app's R.string.panel_url points, so the app reaches it unchanged; when
 * another test JVM holds 8780, the start waits for it (up to 10 minutes). The Xtream server and the football feed
 * take free ports, and the panel's DNS list and games URL point at them. The servers end with the JVM.
 */
object StandIns {
    private const val KEY = "multiplayer.standins"

    /** The panel, "http://127.0.0.1:8780/". */
    val panelUrl: String get() = url("panel")

    /** The Xtream server, the panel's first DNS, e.g. "http://127.0.0.1:41234/". */
    val xtreamUrl: String get() = url("xtream")

    /** The football feed, the panel config's games_api_url. */
    val gamesUrl: String get() = url("football")

    /** Makes the Xtream account [username] active for [seconds]: the only way one becomes active. */
    fun activate(username: String, seconds: Long = 30L * 24 * 3600) {
        post("${xtreamUrl}_test/activate", """{"username":"$username","seconds":$seconds}""")
    }

    /**
     * A test call to the panel: "device" sets keys in a device's state (`{"device_id":"","blocked":true}`),
     * "message" adds a pending message to it, "config" sets keys of config.php (`{"app_blocked":true}`).
     */
    fun panel(call: String, json: String) {
        post("${panelUrl}_test/$call", json)
    }

    /** Puts both servers back as their data has them: no devices, every account expired. */
    fun reset() {
        post("${panelUrl}_test/reset", "{}")
        post("${xtreamUrl}_test/reset", "{}")
    }

    private fun url(name: String): String = start().getValue(name)

    // The URLs live in a system property: each Robolectric sandbox loads this class anew, the JVM is one.
    private fun start(): Map<String, String> = synchronized(System.getProperties()) {
        val started = System.getProperty(KEY) ?: run {
            val script = File(System.getProperty("user.dir"), "stubs/servers.py")
            val process = ProcessBuilder("python3", script.path, "--wait", "600", "--watch-stdin")
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val reader = process.inputStream.bufferedReader()
            val lines = generateSequence { reader.readLine() }.takeWhile { it != "ready" }.toList()
            check(lines.size == 3) { "The stand-in servers did not start: $lines" }
            lines.joinToString("\n").also { System.setProperty(KEY, it) }
        }
        started.lines().associate { it.substringBefore(' ') to it.substringAfter(' ') }
    }

    private fun post(url: String, json: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        check(connection.responseCode == 200) { "$url answered ${connection.responseCode}" }
        connection.inputStream.use { it.readBytes() }
    }
}
