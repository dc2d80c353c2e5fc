/*
 * Immutable value holding one audio entry's title, address, format and m3u8 file details.
 */
package com.eb.appvideotv.data.model

data class AudioItem(
    val title: String,
    val url: String,
    val name: String,
    val entryid: Int,
    val format: String,
    val fileNamem3u8: String,
    val existFilem3u8: Boolean
)
