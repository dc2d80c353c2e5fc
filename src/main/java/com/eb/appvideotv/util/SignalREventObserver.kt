package com.eb.appvideotv.util

import androidx.lifecycle.LifecycleOwner
import com.eb.appvideotv.data.model.SignalREvent
import com.eb.appvideotv.viewmodel.SignalREventViewModel

/**
 * Facilita la configuración de observadores de eventos SignalR en cualquier Activity.
 * Encapsula el despacho de cada evento a su callback en un único punto reutilizable.
 */
object SignalREventObserver {

    /**
     * Observa el [SignalREventViewModel] y despacha cada evento al callback correspondiente.
     *
     * @param owner LifecycleOwner al que se liga la observación.
     * @param viewModel ViewModel compartido que recibe y expone los eventos.
     * @param onConfigChanged Invocado ante [SignalREvent.ReConfigReady] o [SignalREvent.ConfigReady].
     * @param onLiveStarted Invocado ante [SignalREvent.LiveStarted].
     * @param onLiveFinished Invocado ante [SignalREvent.LiveFinished].
     * @param onScheduledContent Invocado ante [SignalREvent.ScheduledContent].
     *                           Parámetros: (type, url, duration).
     * @param onUserContent Invocado ante [SignalREvent.UserContent].
     *                      Parámetros: (type, url, duration).
     * @param onContentReload Invocado ante [SignalREvent.ContentReload].
     */
    fun observe(
        owner: LifecycleOwner,
        viewModel: SignalREventViewModel,
        onConfigChanged: () -> Unit = {},
        onLiveStarted: () -> Unit = {},
        onLiveFinished: () -> Unit = {},
        onScheduledContent: (type: String, url: String, duration: Int) -> Unit = { _, _, _ -> },
        onUserContent: (type: String, url: String, duration: Int) -> Unit = { _, _, _ -> },
        onContentReload: () -> Unit = {}
    ) {
        // LiveData keeps the last event and replays it to each new or reactivated observer, so the
        // latest event can fire again after a restart. Callbacks run on the main thread, and only
        // while owner is at least STARTED.
        viewModel.eventLiveData.observe(owner) { event ->
            when (event) {
                is SignalREvent.ConfigReady -> {
                    onConfigChanged()
                }

                is SignalREvent.ReConfigReady -> {
                    // Both config events share one callback, so the caller cannot tell a first
                    // configuration from a reconfiguration.
                    onConfigChanged()
                }

                is SignalREvent.LiveStarted -> {
                    onLiveStarted()
                }

                is SignalREvent.LiveFinished -> {
                    onLiveFinished()
                }

                is SignalREvent.ScheduledContent -> {
                    // Callbacks left out default to no-ops, so events of that kind are dropped
                    // without notice.
                    onScheduledContent(event.type, event.url, event.duration)
                }

                is SignalREvent.UserContent -> {
                    onUserContent(event.type, event.url, event.duration)
                }

                is SignalREvent.ContentReload -> {
                    onContentReload()
                }
            }
        }
    }
}
