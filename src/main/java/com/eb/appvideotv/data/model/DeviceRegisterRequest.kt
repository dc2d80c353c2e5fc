/*
 * Groups a device's unique code, type and display name, and only the last two can be reassigned.
 */
package com.eb.appvideotv.data.model

data class DeviceRegisterRequest(
    val uniquecode: String,
    var devicetype: String,
    var displayname: String
)
