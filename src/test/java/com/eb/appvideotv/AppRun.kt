/*
 * Drives the app without asserting anything and reports what happens. It launches MainActivity and
 * then polls on each tick of AppHost.runUntil. Each tick it adopts any activity the app has just
 * started and prints any new toast. It also rebuilds a one-line description of the current screen
 * and prints it only when it changes.
 */
package com.eb.appvideotv

import android.app.Activity
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host, Robolectric, from the launcher intent and prints what the screen
 * shows as it changes; run by name (README, "Run"). Properties: run.seconds (default 60),
 * run.endpoint (an `endpoint` launch extra), run.androidId.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        // The same default ANDROID_ID as BackendTest uses, unless run.androidId overrides it.
        AppHost.setAndroidId(System.getProperty("run.androidId") ?: "4f1c2a9e7b3d5a60")
        val intent = AppHost.launcherIntent()
        System.getProperty("run.endpoint")?.let { intent.putExtra("endpoint", it) }
        var current: Activity = AppHost.launch(intent)
        var shown = ""
        var toasts = 0
        // The condition always returns false, so the loop runs for the full run.seconds. A value
        // there that is not a number throws NumberFormatException.
        AppHost.runUntil((System.getProperty("run.seconds") ?: "60").toDouble()) {
            // Follows the system. Each activity the app starts becomes the one described, as when
            // a fresh device's MainActivity finishes and PairingActivity opens.
            AppHost.launchStarted()?.let { current = it }
            // Only counts are compared, so when two toasts appear within one tick, only the latest
            // text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val screen = describe(current)
            if (screen != shown) {
                shown = screen
                println("screen: $screen")
            }
            false
        }
    }

    private fun describe(activity: Activity): String {
        // Gives, for example, "MainActivity > SignagePlayerFragment > PlaybackVideoFragment". A
        // pairing text view or fragment that is absent adds nothing, and a finishing activity gets
        // "(finishing)".
        val parts = mutableListOf(activity.javaClass.simpleName + if (activity.isFinishing) " (finishing)" else "")
        activity.findViewById<TextView>(R.id.pairingTextView)?.let { parts += "\"${it.text}\"" }
        if (activity is FragmentActivity) {
            AppHost.mainFragment(activity)?.let { parts += it.javaClass.simpleName }
            AppHost.playerChild(activity)?.let { parts += it.javaClass.simpleName }
        }
        return parts.joinToString(" > ")
    }
}
