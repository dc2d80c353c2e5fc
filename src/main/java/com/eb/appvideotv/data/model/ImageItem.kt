/*
 * Immutable value carrying one media entry's URL, format, duration and m3u8 file status.
 */
package com.eb.appvideotv.data.model

data class ImageItem(
    val title: String,
    val url: String,
    val name: String,
    val entryid: Int,
    val format: String,
    val fileNamem3u8 :String,
    val existFilem3u8 :Boolean,
    val duration: Long
)
