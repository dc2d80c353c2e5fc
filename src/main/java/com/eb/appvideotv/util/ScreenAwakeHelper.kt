/*
 * Turns the window's keep-screen-on flag on and off, for an Activity or for a Fragment's host
 * activity. The Fragment overloads do nothing when the fragment has no activity, and a flag once
 * set stays until clearKeepScreenOn is called.
 */
package com.eb.appvideotv.util

import android.app.Activity
import android.view.WindowManager
import androidx.fragment.app.Fragment

// Manejo de pantalla encendida
object ScreenAwakeHelper {
    fun keepScreenOn(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun clearKeepScreenOn(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun keepScreenOn(fragment: Fragment) {
        fragment.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun clearKeepScreenOn(fragment: Fragment) {
        fragment.activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
