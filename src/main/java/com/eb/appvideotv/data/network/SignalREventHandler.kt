/*
 * Callbacks that SignalRClient invokes with a hub message's payload string, which is null when a
 * DEVICE_EVENT carries no payload.
 */
package com.eb.appvideotv.data.network

import org.json.JSONException

interface SignalREventHandler {
    /**
     * JSONExceptions thrown by either config callback are caught and logged by SignalRClient.
     */
    @Throws(JSONException::class)
    fun onConfigReady(payload: String?)
    fun onLiveStart(payload: String?)
    @Throws(JSONException::class)
    fun onReConfigReady(payload: String?)
    fun onPublishScheduledContent(payload: String?)
    fun onLiveFinish(payload: String?)
    fun onShowUserContent(payload: String?)
}
