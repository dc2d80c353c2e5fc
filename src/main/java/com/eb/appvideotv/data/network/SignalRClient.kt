/*
 * Opens a SignalR connection to "{base}/hubs/device?code={uniqueCode}" and forwards server
 * messages to a SignalREventHandler. connect() builds the connection, registers the handlers for
 * its mode and then starts it asynchronously, and disconnect() raises closedByUser before stopping
 * it. In setup mode it acts only on DEVICE_EVENT messages of type CONFIG_READY. In client mode it
 * also handles direct LIVE_START, PUBLISH_SCHEDULED_CONTENT and SHOW_USER_CONTENT messages,
 * retries after unexpected closes, and acknowledges events that carry a signalid.
 */
package com.eb.appvideotv.data.network

import android.content.Context
import android.util.Log
import com.eb.appvideotv.util.PreferencesHelper
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * isSetupConnection picks the setup host or the stored client endpoint, and decides which
 * hub handlers and reconnect behaviour are registered.
 */
class SignalRClient(
    private val context: Context,
    private val uniqueCode: String,
    private val isSetupConnection: Boolean = false,
    private val eventHandler: SignalREventHandler
) {
/**
 * Assigned by each connect() call; disconnect() checks isInitialized, so calling it before
 * connect() does nothing.
 */
private lateinit var hubConnection: HubConnection
    /**
     * It is written by disconnect() and read inside the onClosed callback on another thread. Once
     * set, it stays true for the life of this instance.
     */
    @Volatile private var closedByUser = false

    fun connect() {
        val baseUrl = if (isSetupConnection) {
            ApiClientSetup.SETUP_HOST
        } else {
            // In client mode, connect() throws here when no endpoint is stored, before any
            // connection is built.
            PreferencesHelper.getClientEndpoint(context)
                ?: throw IllegalStateException("Client endpoint not found in preferences")
        }
        val url = "$baseUrl/hubs/device?code=$uniqueCode"
        Log.d("SignalRClient",url)

        hubConnection = HubConnectionBuilder.create(url).build()

        if (isSetupConnection) {
            hubConnection.on(
                "DEVICE_EVENT",
                { payloadJson ->
                    Log.d("SignalRClient", "Received DEVICE_EVENT:")
                    try {
                        // The message text must be a JSON object with a string "type". If "type"
                        // is missing, getString throws, the catch below takes over, and the error
                        // is only logged.
                        val jsonObject = JSONObject(payloadJson)
                        val type = jsonObject.getString("type")
                        // This is null when the "payload" key is absent, and that null is passed
                        // on to the handler.
                        val payload = jsonObject.optString("payload", null)

                        when (type) {
                            "CONFIG_READY" -> {
                                eventHandler.onConfigReady(payload)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("SignalR", "Error al procesar CONFIG_READY: ${e.message}")
                    }
                },
                String::class.java
            )
        } else {

            // Makes one reconnect attempt, five seconds after each close that disconnect() did not
            // ask for. A failed attempt is only logged.
            hubConnection.onClosed { exception ->
                if (closedByUser) return@onClosed
                Log.d("SignalRClient", "❌ Conexión cerrada: ${exception?.message}. Intentando reconectar en 5 segundos...")

                // blockingAwait holds this IO thread until the start finishes, and any throw goes
                // to the outer catch. If the restored connection later closes, onClosed fires
                // again, so each close gets its own single attempt.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(5000)
                    try {
                        hubConnection.start().blockingAwait()
                        Log.d("SignalRClient", "✅ Reconectado")


                        // The rejoin is sent in its own coroutine, so a failed JoinGroup is logged
                        // separately and does not count as a failed reconnect.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                hubConnection.send("JoinGroup", uniqueCode)
                                Log.i("SignalRClient", "✅ Reingresado al grupo $uniqueCode tras reconexión")
                            } catch (e: Exception) {
                                Log.e("SignalRClient", "❌ Error al reingresar al grupo tras reconexión: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("SignalRClient", "❌ Falló la reconexión: ${e.message}")
                    }
                }
            }

            // The same three event types can also arrive wrapped in DEVICE_EVENT below, so each
            // handler method can be reached by either path.
            hubConnection.on("LIVE_START", {payload ->
                eventHandler.onLiveStart(payload)
            }, String::class.java)
            hubConnection.on("PUBLISH_SCHEDULED_CONTENT", {payload ->
                eventHandler.onPublishScheduledContent(payload)
            }, String::class.java)
            hubConnection.on("SHOW_USER_CONTENT", {payload ->
                eventHandler.onShowUserContent(payload)
            }, String::class.java)

            hubConnection.on(
                "DEVICE_EVENT",
                { payloadJson ->
                    Log.d("SignalRClientCustom", "Received Client DEVICE_EVENT:")
                    try {
                        val jsonObject = JSONObject(payloadJson)
                        // The "signalid" field is optional; when it is absent or empty, no
                        // acknowledgement is sent.
                        val eventSignalID = jsonObject.optString("signalid", null)
                        val type = jsonObject.getString("type")
                        val payload = jsonObject.optString("payload", null)

                        when (type) {
                            "CONFIG_READY" -> {
                                // In client mode, CONFIG_READY goes to onReConfigReady, not
                                // onConfigReady. Types not listed here reach no handler but are
                                // still acknowledged: for example, type "X" with signalid "7"
                                // calls nothing and then sends ConsumeEvent "7".
                                eventHandler.onReConfigReady(payload)
                            }
                            "LIVE_START" -> {
                                eventHandler.onLiveStart(payload)
                            }
                            "LIVE_END" -> {
                                eventHandler.onLiveFinish(payload)
                            }
                            "PUBLISH_SCHEDULED_CONTENT" -> {
                                eventHandler.onPublishScheduledContent(payload)
                            }
                            "SHOW_USER_CONTENT" -> {
                                eventHandler.onShowUserContent(payload)
                            }
                        }

                        // Acknowledge the event to the server so it is not delivered again
                        if (!eventSignalID.isNullOrEmpty()) {
                            // This is reached only when parsing and the handler both return
                            // normally. If a handler throws, for example a JSONException, control
                            // jumps to the catch and the event is not acknowledged.
                            CoroutineScope(Dispatchers.IO).launch {
                                try {
                                    hubConnection.send("ConsumeEvent", eventSignalID)
                                    Log.i(
                                        "SignalRClient",
                                        "✅ Consumo de evento exitosamente"
                                    )
                                } catch (e: Exception) {
                                    Log.e(
                                        "SignalRClient",
                                        "❌ Error al notificar Consumo de evento: ${e.message}"
                                    )
                                }
                            }
                        }

                    } catch (e: Exception) {
                        Log.e("SignalRClientCustom", "Error al procesar CONFIG_READY: ${e.message}")
                    }
                },
                String::class.java
            )
        }

        // start() is asynchronous, so connect() returns before the connection is up, and a failed
        // initial start is only logged. Passing an error callback to subscribe keeps the error
        // from reaching RxJava's global error handler.
        hubConnection.start().doOnComplete {
            Log.d("SignalRClient", "Conectado a $url")
        }.doOnError { error ->
            Log.e("SignalRClient", "Error de conexión: ${error.message}")
        }.subscribe({}, {})
    }

    /**
     * The flag is raised before stop() so that the onClosed callback triggered by this stop sees
     * it and skips the reconnect.
     */
    fun disconnect() {
        if (::hubConnection.isInitialized) {
            Log.d("SignalRClient", "🔌 Desconectando manualmente del SignalR...")
            closedByUser = true
            hubConnection.stop()
        }
    }

}
