/*
 * Holds a device's settings, with a default for every property so an instance can be built without
 * arguments.
 */
package com.eb.appvideotv.data.model

/**
 * Only configid is non-nullable, and contenttags defaults to an empty list yet still accepts null.
 */
data class DeviceConfig(
    val configid: String = "",
    val deviceid: String? = null,
    val endpointurl: String? = null,
    val defaultplayer: String? = null,
    val signalrgroup: String? = null,
    val contenttags: List<String>? = emptyList(),
    val allowliveplayback: Boolean? = null,
    val assignedby: String? = null,
    val assignedat: String? = null,
    val status: String? = null,
    val acceptscheduledvideos: Boolean? = null,
    val acceptscheduledimages: Boolean? = null
)
