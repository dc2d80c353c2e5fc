/*
 * Builds a DeviceInfo from device queries and derives a repeatable 16-character identifier by
 * hashing three of its fields.
 */
package com.eb.appvideotv.util

import android.content.Context
import android.os.Build

import com.eb.appvideotv.data.model.DeviceInfo

import java.security.MessageDigest

object DeviceCodeGenerator {

    /**
     * Hashes "androidId-model-manufacturer" with SHA-256, giving 32 bytes or 64 lowercase hex
     * digits, and keeps the first 16 hex digits, which is the first 8 bytes. The same three values
     * always give the same code.
     */
    fun generarCodigoUnico(deviceInfo: DeviceInfo): String {
        val rawData = "${deviceInfo.androidId}-${deviceInfo.model}-${deviceInfo.manufacturer}"
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(rawData.toByteArray())
        return hashBytes.joinToString("") { "%02x".format(it) }.take(16) // Solo los primeros 16 caracteres
    }

    fun  GetInfoDevice(context: Context): DeviceInfo{
        val info = DeviceInfo(
            deviceId = "", pairingCode = "",
            deviceType = DeviceUtils.getDeviceType(context),
            androidId = DeviceUtils.getAndroidId(context),
            model = DeviceUtils.getModel(),
            manufacturer = DeviceUtils.getManufacturer(),
            osVersion = DeviceUtils.getOSVersion(),
            sdkInt = Build.VERSION.SDK_INT,
            uniqueCode = ""
        )
        // Set after construction because the hash reads fields of the finished object, while
        // deviceId and pairingCode stay empty.
        info.uniqueCode = generarCodigoUnico(info)
        return info
    }


}
