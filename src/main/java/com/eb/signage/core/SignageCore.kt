package com.eb.signage.core

/**
 * Holds the app's configuration for the core screens; TvApplication sets it before any activity
 * starts.
 */
object SignageCore {
    lateinit var config: SignageCoreConfig
        private set

    fun init(config: SignageCoreConfig) {
        this.config = config
    }
}
