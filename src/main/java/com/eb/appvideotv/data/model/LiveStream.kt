/*
 * Immutable value for one live stream: video URL, start time, source type and autoplay flag.
 */
package com.eb.appvideotv.data.model

data class LiveStream(
    val id: Int,
    val title: String,
    val description: String,
    val videoUrl: String,
    val autoPlay: Boolean,
    val actualStart: String,
    val sourceType: String
)
