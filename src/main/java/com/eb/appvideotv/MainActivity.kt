/*
 * Hosts the signage player full screen and routes launch intents. Each launch first hands the
 * intent to SignageIntentParser, then either resets the session, sends an unlinked device to
 * pairing, or shows the player and opens a SignalR connection keyed by the device code.
 * TvDisplayEventHandler is given this activity. The public load and set methods swap the single
 * main_browse_fragment container through showInMain. The client is created in onCreate and
 * disconnected in onDestroy.
 */
package com.eb.appvideotv

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.eb.appvideotv.data.network.SignalRClient
import com.eb.appvideotv.data.network.TvDisplayEventHandler
import com.eb.appvideotv.service.KeepScreenOnService
import com.eb.appvideotv.ui.main.LiveFragment
import com.eb.appvideotv.ui.main.ScheduledContentFragment
import com.eb.appvideotv.ui.pairing.PairingActivity
import com.eb.appvideotv.util.DeviceCodeGenerator
import com.eb.appvideotv.util.PreferencesHelper
import com.eb.appvideotv.util.ScreenAwakeHelper
import com.eb.signage.core.ui.signage.SignagePlayerFragment
import com.eb.signage.core.util.SignageIntentParser
import com.eb.signage.core.util.SignageSessionManager

class MainActivity : FragmentActivity() {

    /**
     * Stays null when onCreate returns early for a reset or pairing launch, so onDestroy uses a
     * null-checked call.
     */
    private var signalRClient: SignalRClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleLaunchIntent(intent)

        // A reset launch returns here, before the screen is kept on, the keep-on service starts or
        // any layout is set.
        if (SignageIntentParser.parse(intent).resetSession) {
            SignageSessionManager.resetAndOpenRegistration(this)
            return
        }

        ScreenAwakeHelper.keepScreenOn(this)
        startService(Intent(this, KeepScreenOnService::class.java))

        // Unlinked devices go to pairing and this activity finishes; the screen-awake setup above
        // has already run by then.
        if (!PreferencesHelper.isSignageLinked(this)) {
            startActivity(
                Intent(this, PairingActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        // On recreation the fragment manager restores the previous fragment, so a fresh player is
        // added only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_browse_fragment, SignagePlayerFragment())
                .commitAllowingStateLoss()
        }

        // Listens on the device hub for live, scheduled and user content and re-configuration.
        val code = PreferencesHelper.getUniqueCode(this) ?: DeviceCodeGenerator.GetInfoDevice(this).uniqueCode
        // Uses the stored unique code when present, otherwise one taken from the device info;
        // connect starts at once.
        signalRClient = SignalRClient(this, code, eventHandler = TvDisplayEventHandler(this)).also { it.connect() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent now return this new intent.
        setIntent(intent)
        handleLaunchIntent(intent)

        if (SignageIntentParser.parse(intent).resetSession) {
            SignageSessionManager.resetAndOpenRegistration(this)
            return
        }

        // Unlike onCreate, this path does not redirect to pairing or touch the SignalR client. It
        // only restarts the player on a linked device.
        if (PreferencesHelper.isSignageLinked(this)) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_browse_fragment, SignagePlayerFragment())
                .commitAllowingStateLoss()
        }
    }

    fun loadDefaultPlayerFragment() {
        showInMain(SignagePlayerFragment())
    }

    fun loadDefaultPlayerFragmentIfNeeded() {
        if (PreferencesHelper.isSignageLinked(this)) {
            loadDefaultPlayerFragment()
        }
    }

    fun setLiveFragment() {
        // When live playback is not allowed, nothing happens and the current fragment stays.
        if (PreferencesHelper.getAllowLivePlayback(this)) {
            showInMain(LiveFragment())
        }
    }

    // Scheduled videos and images show only when the configuration accepts them; other types
    // always show.
    fun setScheduledContentFragment(type: String, url: String, duration: Int) {
        // The type is lowercased, so "VIDEO" matches too; e.g. type "Image" with scheduled images
        // refused shows nothing and keeps the current fragment.
        val accepted = when (type.lowercase()) {
            "video" -> PreferencesHelper.getAcceptScheduledVideos(this)
            "image" -> PreferencesHelper.getAcceptScheduledImages(this)
            else -> true
        }
        if (accepted) {
            showInMain(ScheduledContentFragment.newInstance(type, url, duration))
        }
    }

    private fun showInMain(fragment: Fragment) {
        // Replaces whatever is in the container. commitAllowingStateLoss does not throw after
        // state is saved, but the change can be lost if the activity is then recreated.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_browse_fragment, fragment)
            .commitAllowingStateLoss()
    }

    override fun onDestroy() {
        signalRClient?.disconnect()
        ScreenAwakeHelper.clearKeepScreenOn(this)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive flags are reapplied each time the window regains focus, since they can be
        // cleared when the system bars are shown.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun handleLaunchIntent(intent: Intent) {
        SignageIntentParser.applyLaunchIntent(this, intent)
    }

    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }
}
