package com.eb.appvideotv.data.model

/**
 * Elemento de vídeo de un playlist.
 *
 * @property title Título descriptivo del video.
 * @property name Nombre del archivo o identificador interno.
 * @property url URL del video.
 * @property format Formato de archivo.
 * @property fileNamem3u8 Nombre del archivo m3u8.
 * @property entryid Identificador de entrada.
 * @property existFilem3u8 Indica si existe el archivo m3u8.
 */
data class VideoItem(
    val title: String,
    val url: String,
    val name: String,
    val entryid: Int,
    val format: String,
    val fileNamem3u8: String,
    val existFilem3u8: Boolean
)
