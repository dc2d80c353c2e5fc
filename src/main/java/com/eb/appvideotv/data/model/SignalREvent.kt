package com.eb.appvideotv.data.model

/**
 * Modelo que representa los mensajes recibidos desde el hub de SignalR.
 *
 * Cada evento hereda de [SignalREvent].
 */
sealed class SignalREvent {
    /**
     * Payload-free events are singletons, so match them with is or equality. Because the class is
     * sealed, a when over SignalREvent compiles without else only if every subclass is handled.
     */
    object ContentReload : SignalREvent()

    object ConfigReady : SignalREvent()

    object ReConfigReady : SignalREvent()

    object LiveStarted : SignalREvent()

    object LiveFinished : SignalREvent()

    /**
     * Contenido de usuario.
     *
     * @property type Tipo de media.
     * @property url URL del contenido.
     * @property duration Duración de reproducción.
     */
    data class UserContent(
        val type: String,
        val url: String,
        val duration: Int
    ) : SignalREvent()

    /**
     * Contenido programado.
     *
     * @property type Tipo de media.
     * @property url URL del contenido.
     * @property duration Duración de reproducción.
     */
    data class ScheduledContent(
        val type: String,
        val url: String,
        val duration: Int
    ) : SignalREvent()
}
