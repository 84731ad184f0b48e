/*
 * Checks how XtreamUrlBuilder.resolvePlaybackUrl joins ActiveServer.baseUrl, the path segment for
 * the content type, username, password, stream id and extension. A base URL with or without its
 * trailing slash gives exactly one slash before the segment, and a non-empty last argument is
 * returned in place of the built URL.
 */
package com.belbenix.multiplayer.core.network

import android.app.Application
import com.belbenix.multiplayer.domain.model.ContentType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XtreamUrlBuilderTest {
    @Test
    fun playbackUrlsPointAtTheActiveServer() {
        // PanelRepository sets the DNS with its "/" on save and without it on restore.
        ActiveServer.baseUrl = "http://127.0.0.1:8000/"
        assertEquals(
            "http://127.0.0.1:8000/live/ana/s%201/42.m3u8",
            XtreamUrlBuilder.resolvePlaybackUrl("ana", "s 1", "42", ContentType.LIVE, "m3u8", null)
        )
        ActiveServer.baseUrl = "http://127.0.0.1:8000/xc"
        assertEquals(
            "http://127.0.0.1:8000/xc/movie/ana/pw/7.mp4",
            XtreamUrlBuilder.resolvePlaybackUrl("ana", "pw", "7", ContentType.MOVIE, "mp4", null)
        )
        // EPISODE maps to the series segment, and an empty direct source counts as none, so the
        // URL is built.
        assertEquals(
            "http://127.0.0.1:8000/xc/series/ana/pw/99.mkv",
            XtreamUrlBuilder.resolvePlaybackUrl("ana", "pw", "99", ContentType.EPISODE, "mkv", "")
        )
        // A direct source from the server is played as it is.
        assertEquals(
            "http://127.0.0.1:9000/direct.m3u8",
            XtreamUrlBuilder.resolvePlaybackUrl("ana", "pw", "7", ContentType.LIVE, "m3u8", "http://127.0.0.1:9000/direct.m3u8")
        )
    }
}
