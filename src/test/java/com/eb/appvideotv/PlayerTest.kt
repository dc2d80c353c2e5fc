/*
 * Checks the three players against the backend stub's sample playlists. For video, it covers item
 * order, repeating and a fresh player with a new playlist request after a restart. It also covers
 * no crash on an unreachable endpoint, timed image changes, and the audio player's choice of
 * items.
 */
package com.eb.appvideotv

import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.eb.appvideotv.AppHost.runUntil
import com.eb.appvideotv.ui.playback.PlaybackAudioFragment
import com.eb.appvideotv.util.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PlayerTest : BackendTest() {

    /**
     * Stored before starting, because SignagePlayerFragment picks the player only when first
     * created.
     */
    private fun launchLinked(player: String, endpoint: String = backend.url): ActivityController<MainActivity> {
        PreferencesHelper.saveClientEndpoint(AppHost.app, endpoint)
        PreferencesHelper.saveDefaultPlayer(AppHost.app, player)
        return AppHost.start()
    }

    /**
     * Lists each item's URI, for example the backend URL plus /videos/a.m3u8. An item without a
     * local configuration throws.
     */
    private fun uris(player: Player) = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration!!.uri.toString() }

    @Test
    fun videoPlaysTheConvertedVideosInOrderOnRepeatAgainAfterAStop() {
        val controller = launchLinked("video")
        val view = AppHost.playerChild(controller.get())!!.requireView() as PlayerView
        assertTrue(runUntil { view.player != null })
        assertEquals(listOf("${backend.url}/videos/a.m3u8", "${backend.url}/videos/c.m3u8"), uris(view.player!!))
        assertEquals(Player.REPEAT_MODE_ALL, view.player!!.repeatMode)
        assertTrue(runUntil { "/videos/a.m3u8" in backend.requests })

        val first = view.player
        // A stop and restart must build a new player and ask for the playlist a second time.
        controller.pause().stop().restart().resume()
        assertTrue(runUntil { view.player != null && view.player !== first })
        assertEquals(2, backend.requests.count { it == "/api/campaigns/playlist" })
    }

    @Test
    fun unreachableEndpointLeavesThePlayerEmptyWithoutACrash() {
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        // Exceptions reaching this thread's uncaught handler are collected instead of ending the
        // run, then asserted absent. The finally block restores the earlier handler.
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // A port from a socket that was just closed, so connections to it are refused.
            val closedPort = ServerSocket(0).use { it.localPort }
            for (player in listOf("video", "image")) {
                launchLinked(player, "http://127.0.0.1:$closedPort")
                runUntil(1.0) { false }
            }
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun imagesOfActivePlaylistsShowEachForItsDuration() {
        launchLinked("image")
        assertTrue(runUntil { "/api/campaigns/playlistimage" in backend.requests })
        val answered = SystemClock.uptimeMillis()
        assertTrue(runUntil { "/images/a.png" in backend.requests })
        // Checked at once, so the second image must not have been requested by the time the first
        // was.
        assertFalse("/images/b.png" in backend.requests)
        assertTrue(runUntil { "/images/b.png" in backend.requests })
        // The second image is asked for no sooner than 3000 ms after the playlist answer. An image
        // from an inactive playlist is never fetched.
        assertTrue(SystemClock.uptimeMillis() - answered >= 3000)
        assertFalse("/images/old.png" in backend.requests)
    }

    @Test
    fun audioPlaysHlsAndProgressiveItemsOnly() {
        val main = launchLinked("audio").get()
        // The audio player is held in a private field named player and read by reflection, so
        // renaming that field breaks this test.
        val field = PlaybackAudioFragment::class.java.getDeclaredField("player").apply { isAccessible = true }
        assertTrue(runUntil { field.get(AppHost.playerChild(main)) != null })
        val player = field.get(AppHost.playerChild(main)) as Player
        // Exactly these three items, in this order, from the sample data.
        assertEquals(listOf("a.m3u8", "song.mp3", "clip.mp4").map { "${backend.url}/videos/$it" }, uris(player))
        // Only an HLS source reads the playlist and asks for its segment.
        assertTrue(runUntil { "/videos/a0.ts" in backend.requests })
    }
}
