/*
 * Maps detected devices to signage kinds, where a TV becomes "smart_tv" and anything else
 * "tv_box". It also gives display labels, including "mupi", which detect does not produce, and a
 * generic fallback.
 */
package com.eb.appvideotv.util

import android.content.Context
import com.eb.signage.core.DeviceKindProvider

object SignageDeviceKind : DeviceKindProvider {
    override fun detect(context: Context): String =
        if (DeviceUtils.getDeviceType(context) == "tv") "smart_tv" else "tv_box"

    override fun label(kind: String): String = when (kind) {
        "smart_tv" -> "Smart TV"
        "tv_box" -> "TV Box / Android TV"
        "mupi" -> "MUPI / pantalla exterior"
        else -> "Pantalla digital"
    }
}
