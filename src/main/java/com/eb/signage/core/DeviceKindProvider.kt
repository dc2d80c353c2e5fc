package com.eb.signage.core

import android.content.Context

/**
 * Tells which kind of screen this device is, and the label shown for a kind.
 */
interface DeviceKindProvider {
    fun detect(context: Context): String

    fun label(kind: String): String
}
