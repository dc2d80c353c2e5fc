/*
 * Has the same fields as the audio campaign, but holds a VideoItem list instead of AudioItem
 * entries.
 */
package com.eb.appvideotv.data.model

data class PlaylistCampaign(
    val name: String,
    val endDate: String,
    val isActive: Boolean,
    val existFilem3u8: Boolean,
    val fileNamem3u8: String,
    val fileNamemp4: String,
    val existFilmp4: Boolean,
    val videos: List<VideoItem>
)
