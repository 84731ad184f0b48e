/*
 * Records a live HTTP stream into a file until a deadline passes or stop() is called, accepting
 * either raw MPEG-TS or an HLS playlist whose segments are MPEG-TS. record() opens the URL, sniffs
 * the first bytes to pick the format, and then either appends raw bytes with up to three
 * reconnects or hands the playlist to recordHls(), which polls it and downloads each new segment
 * once. Every request is stored in a volatile field so stop() on another thread can cancel
 * whichever call is in flight. onBytes receives the running total of bytes written, and writing
 * aborts once free space drops to 100 MiB or less.
 */
package com.belbenix.multiplayer.core.recording

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class StreamRecorder {
    /**
     * Holds the latest request from record, text or recordHls; cancelling it makes the blocked
     * execute or read fail with an IOException.
     */
    @Volatile private var active: Call? = null
    @Volatile private var stopped = false
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun stop() {
        // The flag is set before cancelling, so the IOException raised by the cancel reaches a
        // loop that sees stopped and exits instead of retrying.
        stopped = true
        active?.cancel()
    }

    /**
     * end is a wall-clock deadline in epoch milliseconds, compared against
     * System.currentTimeMillis.
     */
    fun record(url: String, file: File, end: Long, onBytes: (Long) -> Unit) {
        var written = 0L
        var hls = false
        var retries = 0
        var fault: IOException? = null
        while (!stopped && System.currentTimeMillis() < end) {
            try {
                active = http.newCall(Request.Builder().url(url).build())
                active!!.execute().use { response ->
                    if (response.code >= 500) throw IOException("Servidor temporariamente indisponível.")
                    if (!response.isSuccessful) throw IllegalStateException("Servidor recusou a gravação (${response.code}).")
                    val rawInput = response.body?.byteStream() ?: throw IllegalStateException("Transmissão vazia.")
                    val input = if (rawInput is BufferedInputStream) rawInput else BufferedInputStream(rawInput, 8 * 1024)
                    // The mark lets the 7 sniffed bytes be pushed back by reset, so the playlist
                    // reader or the TS copier still sees the stream from its first byte.
                    input.mark(16)
                    val signature = ByteArray(7)
                    var read = 0
                    while (read < signature.size) {
                        val count = input.read(signature, read, signature.size - read)
                        if (count < 0) break
                        read += count
                    }
                    input.reset()
                    // "#EXTM3U" is exactly 7 bytes, which is why the signature array has that
                    // size.
                    if (read == signature.size && String(signature) == "#EXTM3U") {
                        hls = true
                        // The final request URL, after any redirects, becomes the base for
                        // resolving relative playlist entries; once hls is set, an IOException
                        // from this path is rethrown instead of retried.
                        recordHls(response.request.url.toString(), input.reader().readText(), file, end, onBytes)
                        return
                    }
                    // 0x47 is the MPEG-TS sync byte.
                    if (read == 0 || signature[0].toInt() != 0x47) {
                        throw IllegalStateException("Formato não suportado para gravação. Use um canal MPEG-TS ou HLS sem proteção.")
                    }
                    // Append mode lets each reconnect continue the same file.
                    FileOutputStream(file, true).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (!stopped && System.currentTimeMillis() < end) {
                            val count = input.read(buffer)
                            // An early end of stream is raised as an IOException so it goes
                            // through the retry path below.
                            if (count < 0) throw EOFException("Transmissão encerrada antes do horário previsto.")
                            checkSpace(file)
                            output.write(buffer, 0, count)
                            written += count
                            onBytes(written)
                        }
                    }
                    return
                }
            } catch (error: IOException) {
                fault = error
            }
            if (stopped || System.currentTimeMillis() >= end) break
            // Only IOExceptions reach this line. With retries at 0, 1 and 2 the loop reconnects,
            // so the fourth fault throws.
            if (hls || retries++ >= 3) throw IOException("A conexão da gravação foi interrompida. O trecho recebido foi preservado.", fault)
            // Drop a trailing partial 188-byte MPEG-TS packet before appending again.
            written = file.length() / 188 * 188
            if (file.exists()) RandomAccessFile(file, "rw").use { it.setLength(written) }
            // The waits after successive faults are 500, 1000 and 1500 ms.
            Thread.sleep((500L * retries).coerceAtMost(1_500))
        }
    }

    private fun checkSpace(file: File) {
        // A file without a parent directory counts as zero free space and fails at once.
        if ((file.parentFile?.usableSpace ?: 0) <= 100 * 1024 * 1024) {
            throw IllegalStateException("Espaço insuficiente no aparelho.")
        }
    }

    private fun text(url: String): String {
        // Playlist refreshes also go through active so stop() can cancel them.
        active = http.newCall(Request.Builder().url(url).build())
        active!!.execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Falha ao atualizar a transmissão.")
            return response.body?.string() ?: throw IllegalStateException("Lista vazia.")
        }
    }

    private fun recordHls(initialUrl: String, initialPlaylist: String, file: File, end: Long, onBytes: (Long) -> Unit) {
        var baseUrl = initialUrl
        var playlist = initialPlaylist
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            val lines = playlist.lines()
            // Takes the first non-comment line after the first variant tag, without comparing
            // bandwidths, and throws if no such line exists.
            val variant = lines.drop(lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") } + 1).first { it.isNotBlank() && !it.startsWith("#") }
            baseUrl = URI(baseUrl).resolve(variant).toString()
            playlist = text(baseUrl)
        }
        val seen = LinkedHashSet<String>()
        var lastSegment = System.currentTimeMillis()
        var written = 0L
        FileOutputStream(file).use { output ->
            while (!stopped && System.currentTimeMillis() < end) {
                // These checks repeat on every refreshed playlist, because a reload can introduce
                // keys or maps.
                if (playlist.contains("#EXT-X-KEY") && playlist.lines().any { it.startsWith("#EXT-X-KEY") && !it.contains("METHOD=NONE") }) throw IllegalStateException("Transmissão protegida não pode ser gravada.")
                if (playlist.contains("#EXT-X-MAP") || playlist.contains("#EXT-X-BYTERANGE")) throw IllegalStateException("Esta transmissão HLS usa um formato de gravação ainda não suportado.")
                for (line in playlist.lines().map { it.trim() }) {
                    if (stopped || System.currentTimeMillis() >= end || line.isBlank() || line.startsWith("#")) continue
                    val segment = URI(baseUrl).resolve(line).toString()
                    // add returns false for a segment that was already recorded.
                    if (!seen.add(segment)) continue
                    checkSpace(file)
                    active = http.newCall(Request.Builder().url(segment).build())
                    active!!.execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("Falha ao baixar um trecho da gravação.")
                        val rawInput = response.body?.byteStream() ?: throw IllegalStateException("Trecho vazio.")
                        val input = if (rawInput is BufferedInputStream) rawInput else BufferedInputStream(rawInput, 8 * 1024)
                        // Every segment must begin with the MPEG-TS sync byte.
                        val packet = input.read()
                        if (packet != 0x47) throw IllegalStateException("Trecho incompatível com MPEG-TS.")
                        output.write(packet)
                        written++
                        val buffer = ByteArray(64 * 1024)
                        while (!stopped && System.currentTimeMillis() < end) {
                            checkSpace(file)
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            written += count
                            onBytes(written)
                        }
                    }
                    // Only reached after a new segment, so the stall check below measures time
                    // since the last new segment.
                    lastSegment = System.currentTimeMillis()
                }
                // An ENDLIST tag means the playlist is final, so recording ends after this pass.
                if (playlist.contains("#EXT-X-ENDLIST")) break
                // For example, if the last new segment arrived at t and refreshes bring nothing
                // new, this throws on the first pass at or after t + 45 s.
                if (System.currentTimeMillis() - lastSegment >= 45_000) throw IllegalStateException("A transmissão parou de enviar novos trechos.")
                // Evicts one entry per poll, keeping memory bounded while recent URLs stay
                // deduplicated.
                if (seen.size > 5_000) seen.remove(seen.first())
                Thread.sleep(1_500)
                if (!stopped) playlist = text(baseUrl)
            }
        }
        // Runs even after a normal deadline or stop, so a recording with no bytes always ends in
        // an error.
        if (written <= 0L) throw IllegalStateException("Nenhum trecho foi gravado.")
    }

}
