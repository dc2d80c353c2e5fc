/*
 * Stores device identity, the client endpoint, the device configuration and playback flags as
 * key-value pairs in one private SharedPreferences file. Each value has a save function and a get
 * function under its own key. Getters return null for missing strings and false for missing
 * booleans. Writes go through the KTX edit block, which applies the change to disk asynchronously
 * while the new value is readable in memory at once. The stored endpoint also decides whether the
 * device counts as linked, and clear wipes every key.
 */
package com.eb.appvideotv.util

import android.content.Context

import androidx.core.content.edit

import com.eb.appvideotv.data.model.DeviceConfig
import com.google.gson.Gson

object PreferencesHelper {

    /**
     * Renaming the file or any key leaves the values already saved on devices unreadable under the
     * new names.
     */
    private const val PREF_NAME = "SGMD_PREFS"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_UNIQUE_CODE = "unique_code"
    private const val KEY_ENDPOINT = "client_endpoint"
    private const val KEY_DEVICE_CONFIG = "device_config"

    private const val KEY_DEFAULT_PLAYER = "default_player"
    private const val KEY_SIGNALR_GROUP = "signalr_group"
    private const val KEY_ALLOW_LIVE_PLAYBACK = "allow_live_playback"
    private const val KEY_ACCEPT_SCHEDULED_VIDEOS = "accept_scheduled_videos"
    private const val KEY_ACCEPT_SCHEDULED_IMAGES = "accept_scheduled_images"

    /**
     * Looked up on each call, but Android returns the same cached instance for the same name, so
     * repeated calls share one in-memory map.
     */
    private fun getPrefs(context: Context) =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // deviceId
    fun saveDeviceId(context: Context, deviceId: String) {
        getPrefs(context).edit { putString(KEY_DEVICE_ID, deviceId) }
    }

    fun getDeviceId(context: Context): String? {
        return getPrefs(context).getString(KEY_DEVICE_ID, null)
    }

    // uniqueCode
    fun saveUniqueCode(context: Context, code: String) {
        getPrefs(context).edit { putString(KEY_UNIQUE_CODE, code) }
    }

    fun getUniqueCode(context: Context): String? {
        return getPrefs(context).getString(KEY_UNIQUE_CODE, null)
    }

    // endpoint base (por ejemplo, http://192.168.1.5:5000)
    fun saveClientEndpoint(context: Context, url: String) {
        getPrefs(context).edit { putString(KEY_ENDPOINT, url) }
    }

    /**
     * The playback fragment builds every video URL from this value.
     */
    fun getClientEndpoint(context: Context): String? {
        return getPrefs(context).getString(KEY_ENDPOINT, null)
    }

    // Linked once a client endpoint is stored.
    fun isSignageLinked(context: Context): Boolean {
        return !getClientEndpoint(context).isNullOrEmpty()
    }

    fun clear(context: Context) {
        // Removes every key, including the config and flags, so isSignageLinked returns false
        // afterwards.
        getPrefs(context).edit { clear() }
    }

    fun saveDeviceConfig(context: Context, config: DeviceConfig) {
        // The whole DeviceConfig is saved as one JSON string, using a new Gson instance on each
        // call.
        val json = Gson().toJson(config)
        getPrefs(context).edit { putString(KEY_DEVICE_CONFIG, json) }
    }

    fun getDeviceConfig(context: Context): DeviceConfig? {
        val json = getPrefs(context).getString(KEY_DEVICE_CONFIG, null)
        // Returns null when nothing was saved; otherwise it rebuilds the object from the JSON
        // written by saveDeviceConfig.
        return json?.let { Gson().fromJson(it, DeviceConfig::class.java) }
    }

    fun saveDefaultPlayer(context: Context, value: String) {
        getPrefs(context).edit { putString(KEY_DEFAULT_PLAYER, value) }
    }

    fun getDefaultPlayer(context: Context): String? {
        return getPrefs(context).getString(KEY_DEFAULT_PLAYER, null)
    }


    fun saveSignalRGroup(context: Context, value: String) {
        getPrefs(context).edit { putString(KEY_SIGNALR_GROUP, value) }
    }

    fun getSignalRGroup(context: Context): String? {
        return getPrefs(context).getString(KEY_SIGNALR_GROUP, null)
    }


    fun saveAllowLivePlayback(context: Context, value: Boolean) {
        getPrefs(context).edit { putBoolean(KEY_ALLOW_LIVE_PLAYBACK, value) }
    }

    fun getAllowLivePlayback(context: Context): Boolean {
        // Defaults to false until a value is saved, and the two scheduled-content flags below
        // default the same way.
        return getPrefs(context).getBoolean(KEY_ALLOW_LIVE_PLAYBACK, false)
    }


    fun saveAcceptScheduledVideos(context: Context, value: Boolean) {
        getPrefs(context).edit { putBoolean(KEY_ACCEPT_SCHEDULED_VIDEOS, value) }
    }

    fun getAcceptScheduledVideos(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_ACCEPT_SCHEDULED_VIDEOS, false)
    }


    fun saveAcceptScheduledImages(context: Context, value: Boolean) {
        getPrefs(context).edit { putBoolean(KEY_ACCEPT_SCHEDULED_IMAGES, value) }
    }

    fun getAcceptScheduledImages(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_ACCEPT_SCHEDULED_IMAGES, false)
    }

}
