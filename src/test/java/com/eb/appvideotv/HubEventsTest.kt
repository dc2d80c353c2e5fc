/*
 * Checks how MainActivity reacts to hub events pushed by the backend stub. Each test links the
 * device, waits for its client hub connection and pushes events. After each push it waits for the
 * ConsumeEvent acknowledgement, then checks the main fragment, stored preferences, toasts or the
 * requests the backend saw. Other tests cover reconnecting after the server closes the hub, and
 * the keep-screen-on service.
 */
package com.eb.appvideotv

import android.os.PowerManager
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import com.eb.appvideotv.AppHost.mainFragment
import com.eb.appvideotv.AppHost.runUntil
import com.eb.appvideotv.data.model.SignalREvent
import com.eb.appvideotv.service.KeepScreenOnService
import com.eb.appvideotv.ui.main.LiveFragment
import com.eb.appvideotv.ui.main.ScheduledContentFragment
import com.eb.appvideotv.ui.main.YouTubeFragment
import com.eb.appvideotv.ui.playback.PlaybackAudioFragment
import com.eb.appvideotv.util.PreferencesHelper
import com.eb.appvideotv.viewmodel.SignalREventViewModel
import com.eb.signage.core.ui.signage.SignagePlayerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class HubEventsTest : BackendTest() {
    @Before
    fun setUp() {
        // Linking before every test makes MainActivity open the player and the client hub instead
        // of pairing.
        PreferencesHelper.saveClientEndpoint(app, backend.url)
    }

    /**
     * Returns the controller rather than the activity so a test can drive the lifecycle later. It
     * fails if no hub connection for this device's code appears within 30 s.
     */
    private fun launchConnected(player: String = "image"): ActivityController<MainActivity> {
        PreferencesHelper.saveDefaultPlayer(app, player)
        val controller = AppHost.start()
        assertTrue(runUntil { backend.isConnected(code) })
        return controller
    }

    /** Pushes an event and waits until the device has acknowledged it. */
    private fun push(type: String, payload: String? = null) {
        // The device acknowledges an event by invoking ConsumeEvent with its signal id, so waiting
        // for that call means the event was received.
        val signalid = backend.push(code, type, payload)
        assertTrue(runUntil { "ConsumeEvent($signalid)" in backend.invocations })
    }

    /**
     * The backend reads its data folder on each request, so the next LIVE_START that asks for the
     * active stream sees this rewrite.
     */
    private fun activeLive(sourceType: String, videoUrl: String) = File(data.root, "api/livestream/active.json").writeText(
        """{"id":2,"title":"t","description":"d","videoUrl":"$videoUrl","autoPlay":true,"actualStart":"","sourceType":"$sourceType"}"""
    )

    private fun toastShown(text: String) = runUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun liveStartPlaysTheActiveStreamByItsSourceType() {
        val main = launchConnected().get()
        push("LIVE_START")
        // Live playback is not yet allowed here, so this LIVE_START must leave the default player
        // showing.
        assertTrue(mainFragment(main) is SignagePlayerFragment)

        PreferencesHelper.saveAllowLivePlayback(app, true)
        activeLive("hls", "${backend.url}/live/stream.m3u8")
        push("LIVE_START")
        assertTrue(runUntil { mainFragment(main) is LiveFragment })
        assertTrue(runUntil { "/live/stream.m3u8" in backend.requests })
        push("LIVE_END")
        assertTrue(runUntil { mainFragment(main) is SignagePlayerFragment })

        activeLive("YouTube", "https://www.youtube.com/watch?v=abc123")
        push("LIVE_START")
        assertTrue(runUntil { mainFragment(main) is YouTubeFragment })
        // The video id is taken from the watch URL's v parameter: abc123.
        assertEquals("abc123", mainFragment(main)!!.requireArguments().getString("videoId"))

        activeLive("flash", "rtsp://camera")
        push("LIVE_START")
        assertTrue(toastShown("Tipo de video no compatible: flash"))

        // A port taken from a socket that was just closed refuses connections. The stream lookup
        // fails and must give the same toast as a missing stream.
        PreferencesHelper.saveClientEndpoint(app, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        push("LIVE_START")
        assertTrue(toastShown("No hay transmisión activa."))
        PreferencesHelper.saveClientEndpoint(app, backend.url)

        // Without the file, the backend answers 404.
        File(data.root, "api/livestream/active.json").delete()
        push("LIVE_START")
        assertTrue(toastShown("No hay transmisión activa."))
    }

    @Test
    fun scheduledAndUserContentShowForTheirDurationWhenAccepted() {
        val main = launchConnected().get()
        PreferencesHelper.saveAcceptScheduledImages(app, true)
        for (type in listOf("PUBLISH_SCHEDULED_CONTENT", "SHOW_USER_CONTENT")) {
            // With a duration of 2, the content must stay at least 1900 ms before the player
            // returns. That leaves 100 ms for the polling tick.
            push(type, """{"type":"image","url":"${backend.url}/images/b.png","duration":2}""")
            assertTrue(runUntil { mainFragment(main) is ScheduledContentFragment })
            val shown = SystemClock.uptimeMillis()
            assertTrue(runUntil { mainFragment(main) is SignagePlayerFragment })
            assertTrue(SystemClock.uptimeMillis() - shown >= 1900)
        }
        val player = mainFragment(main)
        // Only images were accepted, so this video must be ignored: after a second the very same
        // player fragment instance is still shown.
        push("SHOW_USER_CONTENT", """{"type":"video","url":"${backend.url}/videos/a.m3u8","duration":2}""")
        runUntil(1.0) { false }
        assertTrue(mainFragment(main) === player)
    }

    @Test
    fun configReadyOnTheClientHubRebuildsThePlayer() {
        val main = launchConnected().get()
        // Where the backend URL reads localhost, this spelling makes the stored endpoint differ
        // from the one saved in setUp.
        val endpoint = backend.url.replace("localhost", "127.0.0.1")
        push("CONFIG_READY", """{"Endpointurl":"$endpoint","Defaultplayer":"audio"}""")
        // Read without waiting, so the config must already be stored when ConsumeEvent arrives.
        assertEquals("audio", PreferencesHelper.getDefaultPlayer(app))
        assertEquals(endpoint, PreferencesHelper.getClientEndpoint(app))
        assertTrue(runUntil { AppHost.playerChild(main) is PlaybackAudioFragment })
    }

    @Test
    fun closedHubConnectsAgainAfterFiveSecondsAndRejoinsUnlessTheAppClosedIt() {
        val controller = launchConnected()
        // The server closes the connection. The device must reconnect and join its group again, no
        // sooner than 5 s after the close.
        backend.disconnect(code)
        val closed = System.nanoTime()
        assertTrue(runUntil { "JoinGroup($code)" in backend.invocations })
        assertTrue(System.nanoTime() - closed >= 5_000_000_000)

        // Once the activity is destroyed, the connection must close and stay closed for 7 s, which
        // is longer than the 5 s reconnect delay.
        controller.pause().stop().destroy()
        assertTrue(runUntil { !backend.isConnected(code) })
        assertFalse(runUntil(7.0) { backend.isConnected(code) })
    }

    @Test
    fun contentReloadAsksForTheVideoPlaylistAgain() {
        val main = launchConnected("video").get()
        val playlistRequests = { backend.requests.count { it == "/api/campaigns/playlist" } }
        assertTrue(runUntil { playlistRequests() == 1 })
        val events = ViewModelProvider(main)[SignalREventViewModel::class.java]
        // Two events from another thread before the main thread runs: the first is not lost.
        thread { events.emit(SignalREvent.ContentReload); events.emit(SignalREvent.LiveFinished) }.join()
        // A second playlist request proves ContentReload was handled, even though LiveFinished
        // followed it at once.
        assertTrue(runUntil { playlistRequests() == 2 })
    }

    @Test
    fun keepScreenOnServiceHoldsItsWakeLockWhileItExists() {
        AppHost.launch()
        // Robolectric only records a started service, so the test checks the intent and then
        // builds the service by hand.
        assertEquals(KeepScreenOnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(KeepScreenOnService::class.java).create()
        // The most recent wake lock created, which is the one the service's create acquired.
        val wakeLock: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        service.destroy()
        assertTrue(!wakeLock.isHeld)
    }
}
