package com.eb.signage.core.util

import android.app.Activity
import android.content.Intent
import com.eb.appvideotv.ui.pairing.PairingActivity
import com.eb.appvideotv.util.PreferencesHelper

object SignageSessionManager {
    /**
     * Forgets everything stored for this device and opens registration in a new task.
     */
    fun resetAndOpenRegistration(activity: Activity) {
        PreferencesHelper.clear(activity)
        activity.startActivity(
            Intent(activity, PairingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
    }
}
