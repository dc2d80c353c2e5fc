/*
 * Reads device facts from the package manager, screen configuration, secure settings and Build
 * constants.
 */
package com.eb.appvideotv.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

object DeviceUtils {

    fun getDeviceType(context: Context): String {
        val pm = context.packageManager
        // Either the television or the leanback feature counts as a TV. Otherwise the masked
        // screen size decides: LARGE or XLARGE gives "tablet", and SMALL or NORMAL gives "mobile".
        val isTV = pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
            pm.hasSystemFeature("android.software.leanback")

        if (isTV) return "tv"

        val screenLayout = context.resources.configuration.screenLayout
        return if ((screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >=
            android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE
        ) {
            "tablet"
        } else {
            "mobile"
        }
    }

    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun getModel(): String = Build.MODEL

    fun getManufacturer(): String = Build.MANUFACTURER

    fun getOSVersion(): String = Build.VERSION.RELEASE
}
