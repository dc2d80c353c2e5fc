/*
 * Reacts to push events for a TV display. Each callback logs its payload, and the two config
 * events parse it into a DeviceConfig that is saved through PreferencesHelper. UI reactions, a
 * Toast plus a MainActivity fragment switch, are posted to the main looper. Each callback then
 * emits a matching SignalREvent through a SignalREventViewModel scoped to the context. A
 * setup-mode instance skips the UI on CONFIG_READY and calls its completion callback instead.
 */
package com.eb.appvideotv.data.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.eb.appvideotv.MainActivity
import com.eb.appvideotv.data.model.DeviceConfig
import com.eb.appvideotv.data.model.SignalREvent
import com.eb.appvideotv.util.PreferencesHelper
import com.eb.appvideotv.viewmodel.SignalREventViewModel
import org.json.JSONObject

/**
 * isSetupHandler affects only onConfigReady, which is also the only place onSetupComplete is
 * invoked.
 */
class TvDisplayEventHandler(
    private val context: Context,
    private val isSetupHandler: Boolean = false,
    private val onSetupComplete: (() -> Unit)? = null
) : SignalREventHandler {

    /**
     * This is resolved on the first event, not at construction. A context that is not a
     * ViewModelStoreOwner therefore fails with ClassCastException only when an event arrives.
     * Observers of the same owner's ViewModel receive these emits.
     */
    private val eventViewModel by lazy {
        ViewModelProvider(context as ViewModelStoreOwner)[SignalREventViewModel::class.java]
    }

    override fun onConfigReady(payload: String?) {
        Log.d("TvDisplayEventHandler", "✅CONFIG_READY recibido: $payload")
        val config = parseConfig(payload)
        PreferencesHelper.saveDeviceConfig(context, config)
        // parseConfig fills the three string fields with optString and an empty default, so they
        // are never null. A missing key stores an empty string. Only the Boolean fields can be
        // null and skip their save.
        config.endpointurl?.let { PreferencesHelper.saveClientEndpoint(context, it) }
        config.defaultplayer?.let { PreferencesHelper.saveDefaultPlayer(context, it) }
        config.signalrgroup?.let { PreferencesHelper.saveSignalRGroup(context, it) }
        config.allowliveplayback?.let { PreferencesHelper.saveAllowLivePlayback(context, it) }
        config.acceptscheduledvideos?.let { PreferencesHelper.saveAcceptScheduledVideos(context, it) }
        config.acceptscheduledimages?.let { PreferencesHelper.saveAcceptScheduledImages(context, it) }

        if (!isSetupHandler) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "✅ Configuración recibida", Toast.LENGTH_SHORT).show()
                (context as? MainActivity)?.loadDefaultPlayerFragmentIfNeeded()
            }
        } else {
            // This runs synchronously on the caller's thread, before the ConfigReady emit.
            onSetupComplete?.invoke()
        }
        // Observers see ConfigReady on the main thread, after the UI work posted above.
        eventViewModel.emit(SignalREvent.ConfigReady)
    }

    override fun onReConfigReady(payload: String?) {
        Log.d("TvDisplayEventHandler", "✅RE_CONFIG_READY recibido: $payload")

        val config = parseConfig(payload)
        PreferencesHelper.saveDeviceConfig(context, config)
        config.endpointurl?.let { PreferencesHelper.saveClientEndpoint(context, it) }
        config.defaultplayer?.let { PreferencesHelper.saveDefaultPlayer(context, it) }
        config.signalrgroup?.let { PreferencesHelper.saveSignalRGroup(context, it) }
        config.allowliveplayback?.let { PreferencesHelper.saveAllowLivePlayback(context, it) }
        config.acceptscheduledvideos?.let { PreferencesHelper.saveAcceptScheduledVideos(context, it) }
        config.acceptscheduledimages?.let { PreferencesHelper.saveAcceptScheduledImages(context, it) }

        // Unlike onConfigReady, this always touches the UI, even on a setup-mode instance.
        Handler(Looper.getMainLooper()).post{
            Toast.makeText(context, "✅ Re Configuración recibida", Toast.LENGTH_SHORT).show()
            (context as? MainActivity)?.loadDefaultPlayerFragmentIfNeeded()
        }
        eventViewModel.emit(SignalREvent.ReConfigReady)
    }


    override fun onLiveStart(payload: String?) {
        Log.d("TvDisplayEventHandler", "📡 LIVE_START: $payload")

        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "✅ Live Iniciado", Toast.LENGTH_SHORT).show()
            (context as? MainActivity)?.setLiveFragment()
        }
        eventViewModel.emit(SignalREvent.LiveStarted)
    }

    override fun onLiveFinish(payload: String?) {
        Log.d("TvDisplayEventHandler", "📴 LIVE_FINISH: $payload")

        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "✅ Live Finished retornar a reproductor por defecto", Toast.LENGTH_SHORT).show()
            (context as? MainActivity)?.loadDefaultPlayerFragmentIfNeeded()
        }
        eventViewModel.emit(SignalREvent.LiveFinished)
    }

    override fun onPublishScheduledContent(payload: String?) {
        Log.d("TvDisplayEventHandler", "🕒 PUBLISH_SCHEDULED_CONTENT: $payload")
        // A null payload becomes an empty object, giving type video, an empty url and duration 10.
        // A payload of {"url":"a.mp4"} gives video, a.mp4 and 10. Malformed JSON throws
        // JSONException before anything is posted or emitted.
        val json = JSONObject(payload ?: "{}")
        val type = json.optString("type", "video")
        val url = json.optString("url", "")
        val duration = json.optInt("duration", 10)
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "✅ Mostrar contenido programado", Toast.LENGTH_SHORT).show()
            (context as? MainActivity)?.setScheduledContentFragment(type, url, duration)
        }
        eventViewModel.emit(SignalREvent.ScheduledContent(type, url, duration))
    }

    override fun onShowUserContent(payload: String?) {
        Log.d("TvDisplayEventHandler", "👤 SHOW_USER_CONTENT: $payload")
        val json = JSONObject(payload ?: "{}")
        val type = json.optString("type", "video")
        val url = json.optString("url", "")
        val duration = json.optInt("duration", 10)
        // This reuses the scheduled-content fragment, so only the Toast text and the emitted event
        // type differ from onPublishScheduledContent.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "✅ Mostrar contenido de usuario", Toast.LENGTH_SHORT).show()
            (context as? MainActivity)?.setScheduledContentFragment(type, url, duration)
        }
        eventViewModel.emit(SignalREvent.UserContent(type, url, duration))
    }

    /**
     * Keys are matched case-sensitively with a leading capital. An absent Boolean key yields null.
     * A present one goes through getBoolean, which throws JSONException for values other than true
     * or false, so nothing is saved.
     */
    private fun parseConfig(payload: String?): DeviceConfig {
        val json = JSONObject(payload ?: "{}")
        return DeviceConfig(
            endpointurl = json.optString("Endpointurl", ""),
            defaultplayer = json.optString("Defaultplayer", ""),
            signalrgroup = json.optString("Signalrgroup", ""),
            allowliveplayback = if (json.has("Allowliveplayback")) json.getBoolean("Allowliveplayback") else null,
            acceptscheduledvideos = if (json.has("Acceptscheduledvideos")) json.getBoolean("Acceptscheduledvideos") else null,
            acceptscheduledimages = if (json.has("Acceptscheduledimages")) json.getBoolean("Acceptscheduledimages") else null
        )
    }
}
