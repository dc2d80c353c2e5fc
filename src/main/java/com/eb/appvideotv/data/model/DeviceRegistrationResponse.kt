package com.eb.appvideotv.data.model

// Device registration model
data class DeviceRegistrationResponse(
    val isSuccessful : Boolean,
    val deviceId     : String,
    val message      : String
)
