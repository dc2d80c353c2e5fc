/*
 * Holds a partial wake lock for as long as the service exists: onCreate acquires it and onDestroy
 * releases it. A partial wake lock keeps the CPU running but does not keep the screen on.
 */
package com.eb.appvideotv.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

class KeepScreenOnService : Service() {

    /**
     * Null until onCreate runs, then held without a timeout until onDestroy releases it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("KeepScreenOnService", "Servicio iniciado para mantener la pantalla activa")
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppVideoTV:KeepScreenOn")
        wakeLock?.acquire()
    }

    /**
     * Returning null means clients cannot bind; the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundService() {
        // NotificationChannel exists only from API 26, so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "keep_alive_channel",
                "Keep Alive",
                NotificationManager.IMPORTANCE_NONE
            )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        Log.d("KeepScreenOnService", "Servicio detenido, liberando WakeLock")
        wakeLock?.release()
    }
}
