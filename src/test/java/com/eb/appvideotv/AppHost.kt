package com.eb.appvideotv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.eb.appvideotv.util.DeviceCodeGenerator
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.SignageBackendStub
import java.io.File
import java.net.URI
import java.time.Duration

/**
 * The host's part of a run under Robolectric: the device's ANDROID_ID, the launcher intent, the
 * activities the app starts, and a main looper that keeps running while answers arrive.
 */
object AppHost {
    val app get() = RuntimeEnvironment.getApplication()

    val setupPort: Int get() = URI(System.getProperty("signage.setup.url")).port

    fun setAndroidId(id: String = "4f1c2a9e7b3d5a60") =
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

    /** The stand-in as setup host, answering from a copy of its sample data that a test may change. */
    fun startBackend(data: File, port: Int = setupPort): SignageBackendStub {
        Glide.tearDown() // each test's stand-in answers on the same port: no image from an earlier test's cache
        File("stubs/data").copyRecursively(data, overwrite = true)
        return SignageBackendStub(data).start(port)
    }

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, MainActivity::class.java)

    private val started = mutableListOf<ActivityController<out Activity>>()

    fun start(intent: Intent = launcherIntent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }

    fun launch(intent: Intent = launcherIntent()): MainActivity = start(intent).get()

    /** Launches the activity the app started last, as the system would; null when none. */
    fun launchStarted(): Activity? {
        val next = shadowOf(app).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, next).setup().also { started += it }.get()
    }

    /** Leaves the activities a test started, so that no hub client of theirs reaches a later test. */
    fun destroyStarted() {
        started.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        started.clear()
    }

    /** Runs the main looper, device time keeping pace with real time, until [done] or [seconds] have passed. */
    fun runUntil(seconds: Double = 30.0, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((seconds * 50).toInt()) {
            looper.idle()
            if (done()) return true
            Thread.sleep(20)
            looper.idleFor(Duration.ofMillis(20))
        }
        return done()
    }

    fun mainFragment(activity: FragmentActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment)

    fun playerChild(activity: FragmentActivity): Fragment? =
        mainFragment(activity)?.childFragmentManager?.fragments?.firstOrNull()
}

/** A test on a fresh device, with the stand-in running as setup host. */
abstract class BackendTest {
    @get:Rule val data = TemporaryFolder()
    lateinit var backend: SignageBackendStub
    val app get() = AppHost.app
    val code get() = DeviceCodeGenerator.GetInfoDevice(app).uniqueCode

    @Before
    fun startBackend() {
        AppHost.setAndroidId()
        backend = AppHost.startBackend(data.root)
    }

    @After
    fun stopBackend() {
        AppHost.destroyStarted()
        backend.shutdown()
    }
}
