/*
 * Bundles what SignageCore.init stores: a preferences name, the main activity, a device-kind
 * provider and resource ids.
 */
package com.eb.signage.core

import android.app.Activity

data class SignageCoreConfig(
    val prefsName: String,
    val mainActivity: Class<out Activity>,
    val deviceKinds: DeviceKindProvider,
    val appIconRes: Int,
    val registrationLayoutRes: Int,
    val playerLayoutRes: Int,
)
