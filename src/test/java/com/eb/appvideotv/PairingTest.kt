/*
 * Checks the pairing path against the backend stub: registration with the setup host, and what
 * failures leave behind. It also covers CONFIG_READY on the setup hub and the rules onConfigReady
 * applies to payloads. openPairing relies on the fresh device from BackendTest, where launching
 * MainActivity starts PairingActivity.
 */
package com.eb.appvideotv

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.eb.appvideotv.AppHost.runUntil
import com.eb.appvideotv.data.network.TvDisplayEventHandler
import com.eb.appvideotv.ui.pairing.PairingActivity
import com.eb.appvideotv.ui.playback.PlaybackImageFragment
import com.eb.appvideotv.util.PreferencesHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.SignageBackendStub
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class PairingTest : BackendTest() {
    private fun openPairing(): PairingActivity {
        AppHost.launch()
        return AppHost.launchStarted() as PairingActivity
    }

    private fun pairingText(pairing: PairingActivity) = pairing.findViewById<TextView>(R.id.pairingTextView).text.toString()

    /**
     * Matches only the start of the latest toast, so a failure toast may carry more text after the
     * prefix.
     */
    private fun toastShown(prefix: String) = runUntil { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun freshDeviceRegistersWithTheSetupHost() {
        val pairing = openPairing()
        // Only the last line is checked, so earlier progress lines may come before it.
        assertTrue(runUntil { pairingText(pairing).lines().last().startsWith("Solicitud de registro enviada. Espera") })
        // The code is 16 lowercase hex digits.
        assertTrue(code.matches(Regex("[0-9a-f]{16}")))
        val registration = backend.registrations.values.single()
        // deviceId is copied from the registration itself because the backend generates a random
        // UUID. The other fields must be the code, tv_box and its label.
        assertEquals(SignageBackendStub.Registration(code, "tv_box", "TV Box / Android TV", registration.deviceId), registration)
        assertEquals(registration.deviceId, PreferencesHelper.getDeviceId(app))
        assertEquals(code, PreferencesHelper.getUniqueCode(app))
    }

    @Test
    fun registrationFailuresStoreNothing() {
        // The code is registered beforehand, so the backend refuses it. The pairing text must show
        // the refusal message.
        backend.registrations[code] = SignageBackendStub.Registration(code, "tv_box", "TV Box / Android TV", "d-0")
        val pairing = openPairing()
        assertTrue(runUntil { pairingText(pairing).contains("Restriccion encontrada: El código $code ya está registrado") })
        assertNull(PreferencesHelper.getDeviceId(app))
        // Stopping the backend frees the setup port for the MockWebServer below.
        backend.shutdown()

        MockWebServer().apply {
            // Every call answers 503, the setup hub's negotiation included.
            (dispatcher as QueueDispatcher).setFailFast(MockResponse().setResponseCode(503))
            start(InetAddress.getLoopbackAddress(), AppHost.setupPort)
        }.use {
            openPairing()
            // The HTTP status appears in the toast.
            assertTrue(toastShown("No se pudo enviar la solicitud de registro: 503"))
        }
        // With nothing listening on the setup port, the request fails at connection.
        openPairing()
        assertTrue(toastShown("Connection error"))
        // None of the three failures may store a device id or unique code.
        assertNull(PreferencesHelper.getDeviceId(app))
        assertNull(PreferencesHelper.getUniqueCode(app))
    }

    @Test
    fun configReadyOnTheSetupHubOpensThePlayer() {
        val pairing = openPairing()
        assertTrue(runUntil { backend.isConnected(code) })
        backend.push(
            code, "CONFIG_READY", """{"Endpointurl":"${backend.url}","Defaultplayer":"image",""" +
                """"Allowliveplayback":true,"Acceptscheduledvideos":false,"Acceptscheduledimages":true}"""
        )
        // Success shows as PairingActivity finishing, with no acknowledgement awaited.
        assertTrue(runUntil { pairing.isFinishing })
        assertEquals(backend.url, PreferencesHelper.getClientEndpoint(app))
        // The default player is read from the stored config object, the flags from their own
        // preferences.
        assertEquals("image", PreferencesHelper.getDeviceConfig(app)!!.defaultplayer)
        assertTrue(PreferencesHelper.getAllowLivePlayback(app))
        assertEquals(false, PreferencesHelper.getAcceptScheduledVideos(app))
        assertTrue(PreferencesHelper.getAcceptScheduledImages(app))
        val main = AppHost.launchStarted() as MainActivity
        assertTrue(AppHost.playerChild(main) is PlaybackImageFragment)
    }

    @Test
    fun configPayloadRules() {
        // A bare FragmentActivity is enough to host the handler called directly, with no hub
        // involved.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val handler = TvDisplayEventHandler(host, isSetupHandler = true)
        // Malformed JSON throws before any config is stored.
        assertThrows(JSONException::class.java) { handler.onConfigReady("{not json") }
        assertNull(PreferencesHelper.getDeviceConfig(app))

        PreferencesHelper.saveAllowLivePlayback(app, true)
        // With only Defaultplayer present, the missing strings are stored as empty.
        // Allowliveplayback keeps the true saved before, and the missing image flag stays null in
        // the config.
        handler.onConfigReady("""{"Defaultplayer":"audio"}""")
        assertEquals("audio", PreferencesHelper.getDefaultPlayer(app))
        assertEquals("", PreferencesHelper.getSignalRGroup(app))
        assertEquals("", PreferencesHelper.getClientEndpoint(app))
        assertTrue(PreferencesHelper.getAllowLivePlayback(app))
        assertNull(PreferencesHelper.getDeviceConfig(app)!!.acceptscheduledimages)
    }
}
