/*
 * Describes one device's identity and platform, and only uniqueCode can be reassigned after
 * construction.
 */
package com.eb.appvideotv.data.model

data class DeviceInfo(
    val deviceId: String,
    val pairingCode: String,
    val deviceType: String,
    val androidId: String,
    val model: String,
    val manufacturer: String,
    val osVersion: String,
    val sdkInt: Int,
    var uniqueCode: String
)
