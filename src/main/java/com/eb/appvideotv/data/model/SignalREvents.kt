package com.eb.appvideotv.data.model

/**
 * Catálogo de constantes para los nombres de eventos de SignalR.
 */
object SignalREvents {
    /**
     * Each value repeats its constant's name; matching against these strings is exact and
     * case-sensitive.
     */
    const val CONTENT_RELOAD        = "CONTENT_RELOAD"
    const val CONFIG_READY          = "CONFIG_READY"
    const val RE_CONFIG_READY       = "RE_CONFIG_READY"
    const val LIVE_STARTED          = "LIVE_STARTED"
    const val LIVE_FINISHED         = "LIVE_FINISHED"
    const val USER_CONTENT          = "USER_CONTENT"
    const val SCHEDULED_CONTENT     = "SCHEDULED_CONTENT"
}
