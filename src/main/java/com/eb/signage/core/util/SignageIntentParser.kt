package com.eb.signage.core.util

import android.content.Context
import android.content.Intent
import com.eb.appvideotv.util.PreferencesHelper

/**
 * Reads the launch options a launcher or an installer's intent may carry.
 */
object SignageIntentParser {
    const val EXTRA_ENDPOINT = "endpoint"
    const val EXTRA_RESET_SESSION = "reset_session"

    data class LaunchOptions(val endpoint: String?, val resetSession: Boolean)

    fun parse(intent: Intent): LaunchOptions = LaunchOptions(
        endpoint = intent.getStringExtra(EXTRA_ENDPOINT),
        resetSession = intent.getBooleanExtra(EXTRA_RESET_SESSION, false)
    )

    /**
     * Stores a given endpoint, so the link check that follows sees it.
     */
    fun applyLaunchIntent(context: Context, intent: Intent) {
        parse(intent).endpoint?.let { PreferencesHelper.saveClientEndpoint(context, it) }
    }
}
