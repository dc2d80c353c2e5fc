/*
 * Pairs the device with the backend. On create, it opens a setup SignalR connection keyed by the
 * device's unique code and, at the same time, posts a registration request on a background
 * coroutine. The screen shows a status text until the setup handler's callback fires; that
 * callback starts the configured main activity and finishes this one. A successful registration
 * saves the returned device ID and the unique code in preferences and appends a line to the
 * status. Failure paths show toasts. The setup connection is closed in onDestroy.
 */
package com.eb.appvideotv.ui.pairing

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.eb.appvideotv.R
import com.eb.appvideotv.data.model.DeviceRegisterRequest
import com.eb.appvideotv.data.network.ApiClientSetup
import com.eb.appvideotv.data.network.SignalRClient
import com.eb.appvideotv.data.network.TvDisplayEventHandler
import com.eb.appvideotv.util.DeviceCodeGenerator
import com.eb.appvideotv.util.PreferencesHelper
import com.eb.signage.core.SignageCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PairingActivity : FragmentActivity() {
    /**
     * Set in onCreate before iniciarRegistro writes to it.
     */
    lateinit var pairingTextView: TextView
    private var pairingCode: String? = null
    private var deviceId: String? = null
    private var setupClient: SignalRClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pairing)
        pairingTextView = findViewById(R.id.pairingTextView)

        // Must run after findViewById, because it sets and appends to pairingTextView.
        iniciarRegistro()
    }

    override fun onDestroy() {
        // The safe call skips this when the client was never created.
        setupClient?.disconnect()
        super.onDestroy()
    }
    private fun iniciarRegistro() {

        // The same uniqueCode is used for the setup hub connection, the registration request and
        // the saved preferences.
        val deviceInfo = DeviceCodeGenerator.GetInfoDevice(this)

        // Waits on the setup hub for the administrator's configuration, then opens the player.
        setupClient = SignalRClient(
            this, deviceInfo.uniqueCode, isSetupConnection = true,
            eventHandler = TvDisplayEventHandler(this, isSetupHandler = true) {
                // runOnUiThread moves the activity switch onto the main thread, whatever thread
                // calls the handler callback. finish() removes pairing from the back stack.
                runOnUiThread {
                    startActivity(Intent(this, SignageCore.config.mainActivity))
                    finish()
                }
            }
        ).also { it.connect() }
        // This is the base status text. The result branches below append lines to it rather than
        // replace it.
        pairingTextView.text =
            "En proceso de emparejamiento...\n" +
                    "Contacte al administrador de Northwind TV."

        // Construimos la solicitud de registro
        val devicetype = SignageCore.config.deviceKinds.detect(this)
        // displayname is the configured label for the detected kind, so the two fields always
        // agree.
        val registrationRequest = DeviceRegisterRequest(
            uniquecode = deviceInfo.uniqueCode,
            devicetype = devicetype,
            displayname = SignageCore.config.deviceKinds.label(devicetype)
        )

        // Ejecutamos la llamada al endpoint en un hilo de fondo usando coroutines
        lifecycleScope.launch(Dispatchers.IO) {
            // Any exception from the request lands in the catch below and is shown as a connection
            // error, unless the activity is gone: its end cancels the request.
            try {
                Log.d("Register", deviceInfo.uniqueCode)
                Log.d("Register", deviceInfo.androidId)
                Log.d("Register", deviceInfo.deviceType)

                // Runs on Dispatchers.IO. Each UI change below switches to Main through
                // withContext.
                val response = ApiClientSetup.apiService.registerDevice(registrationRequest)
                // Success has two levels. The HTTP status must be 2xx, and the body must be
                // non-null with isSuccessful true. Anything else goes to the restriction branch.
                if (response.isSuccessful) {
                    val registrationResponse = response.body()
                    // A null body or isSuccessful false falls through to the restriction branch.
                    if (registrationResponse != null && registrationResponse.isSuccessful) {
                        val deviceId = registrationResponse.deviceId
                        val message = registrationResponse.message

                        Log.d("Register", "Device registered successfully: $deviceId")
                        // Both values are saved on the IO thread before the switch to Main, so
                        // they are stored even if the UI update never runs.
                        PreferencesHelper.saveDeviceId(this@PairingActivity, deviceId)
                        PreferencesHelper.saveUniqueCode(this@PairingActivity, deviceInfo.uniqueCode)

                        // Actualizamos la UI con un Toast y el mensaje de registro
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@PairingActivity,
                                "Solicitud de registro enviada. Espera la configuración del administrador. " + message,
                                Toast.LENGTH_LONG
                            ).show()
                            // Appends to the current text, so repeated results add lines rather
                            // than replacing earlier ones.
                            pairingTextView.text = pairingTextView.text.toString() +
                                    "\n" + "Solicitud de registro enviada. Espera la configuración del administrador: " + deviceInfo.androidId


                        }
                    } else {
                        val message = registrationResponse?.message

                        // Actualizamos la UI con un Toast y el mensaje de registro
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@PairingActivity,
                                registrationResponse?.message ?: "Solicitud de registro enviada. Restriccion encontrada",
                                Toast.LENGTH_LONG
                            ).show()
                            pairingTextView.text = pairingTextView.text.toString() +
                                    "\n" + "Solicitud de registro enviada. Restriccion encontrada: " + message.orEmpty()
                        }
                    }
                } else {
                    // The error body may be null, which is logged as "null". This branch shows
                    // only the HTTP code in the toast and leaves the status text unchanged.
                    val error = response.errorBody()?.string()
                    Log.e("Register", "Failed with HTTP ${response.code()}: $error")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@PairingActivity,
                            "No se pudo enviar la solicitud de registro: ${response.code()}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (ex: Exception) {
                Log.e("Register", "Exception occurred", ex)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@PairingActivity,
                        "Connection error: ${ex.localizedMessage}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
