/*
 * Checks what MainActivity does at launch. Its behaviour depends on the stored preferences and the
 * launch extras: pairing on a fresh device, or the default player with the screen kept on for a
 * linked one. The endpoint and reset_session extras are covered too, as is the device-kind
 * provider installed through SignageCore.
 */
package com.eb.appvideotv

import android.content.Intent
import android.view.WindowManager
import android.widget.TextView
import com.eb.appvideotv.AppHost.launch
import com.eb.appvideotv.AppHost.runUntil
import com.eb.appvideotv.ui.pairing.PairingActivity
import com.eb.appvideotv.ui.playback.PlaybackAudioFragment
import com.eb.appvideotv.ui.playback.PlaybackImageFragment
import com.eb.appvideotv.ui.playback.PlaybackVideoFragment
import com.eb.appvideotv.util.PreferencesHelper
import com.eb.signage.core.SignageCore
import com.eb.signage.core.ui.signage.SignagePlayerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest : BackendTest() {

    @Test
    fun freshDeviceOpensPairing() {
        val main = launch()
        // With no endpoint stored, MainActivity finishes and starts PairingActivity, which
        // launchStarted then brings up.
        assertTrue(main.isFinishing)
        val pairing = AppHost.launchStarted() as PairingActivity
        assertTrue(pairing.findViewById<TextView>(R.id.pairingTextView).text.startsWith("En proceso de emparejamiento"))
    }

    @Test
    fun linkedDeviceShowsDefaultPlayer() {
        PreferencesHelper.saveClientEndpoint(app, backend.url)
        PreferencesHelper.saveDefaultPlayer(app, "image")
        val main = launch()
        assertTrue(AppHost.mainFragment(main) is SignagePlayerFragment)
        assertTrue(AppHost.playerChild(main) is PlaybackImageFragment)
        // Keeping the screen on is checked as a window flag.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun defaultPlayerIsChosenIgnoringCaseWithVideoOtherwise() {
        PreferencesHelper.saveClientEndpoint(app, backend.url)
        // "AUDIO" matches audio once lowercased. "slides" is not a known player, so it falls back
        // to video.
        for ((kind, player) in listOf("AUDIO" to PlaybackAudioFragment::class, "slides" to PlaybackVideoFragment::class)) {
            PreferencesHelper.saveDefaultPlayer(app, kind)
            // Each pass launches a new MainActivity. All of them stay alive until destroyStarted
            // runs after the test.
            assertEquals(kind, player, AppHost.playerChild(launch())!!::class)
        }
    }

    @Test
    fun launchIntentEndpointLinksTheDevice() {
        // The extra is stored before the link check, so a fresh device skips pairing. No default
        // player is stored, so video plays.
        val main = launch(AppHost.launcherIntent().putExtra("endpoint", backend.url))
        assertEquals(backend.url, PreferencesHelper.getClientEndpoint(app))
        assertTrue(AppHost.playerChild(main) is PlaybackVideoFragment)
        runUntil { backend.requests.contains("/api/campaigns/playlist") }
    }

    @Test
    fun resetSessionForgetsTheDeviceAndOpensRegistration() {
        PreferencesHelper.saveClientEndpoint(app, backend.url)
        PreferencesHelper.saveDeviceId(app, "d-1")
        // The reset wins over a stored link. The endpoint and the device id are both cleared, and
        // MainActivity finishes.
        val main = launch(AppHost.launcherIntent().putExtra("reset_session", true))
        assertTrue(main.isFinishing)
        assertNull(PreferencesHelper.getClientEndpoint(app))
        assertNull(PreferencesHelper.getDeviceId(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PairingActivity::class.java.name, started.component!!.className)
        // Exact equality, so the registration intent may carry no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
    }

    @Test
    fun deviceKindsFollowTheLeanbackFeature() {
        val kinds = SignageCore.config.deviceKinds
        // Robolectric reports no leanback feature unless it is set, which gives tv_box. Turning
        // the feature on gives smart_tv, and kiosk gets the generic label.
        assertEquals("tv_box", kinds.detect(app))
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        assertEquals("smart_tv", kinds.detect(app))
        assertEquals("Smart TV", kinds.label("smart_tv"))
        assertEquals("TV Box / Android TV", kinds.label("tv_box"))
        assertEquals("Pantalla digital", kinds.label("kiosk"))
    }
}
