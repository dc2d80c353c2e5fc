/*
 * Initialises the shared signage core once per process with its preference file name, MainActivity
 * as the main screen, SignageDeviceKind for device detection, and the app icon and layouts it uses
 * for registration and playback.
 */
package com.eb.appvideotv

import android.app.Application
import com.eb.appvideotv.util.SignageDeviceKind
import com.eb.signage.core.SignageCore
import com.eb.signage.core.SignageCoreConfig

class TvApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SignageCore.init(
            SignageCoreConfig(
                prefsName = "eventlandify_play_prefs",
                mainActivity = MainActivity::class.java,
                deviceKinds = SignageDeviceKind,
                appIconRes = R.mipmap.ic_launcher,
                registrationLayoutRes = R.layout.activity_tv_registration,
                playerLayoutRes = R.layout.fragment_tv_player,
            )
        )
    }
}
