/*
 * Holds one image campaign's name, end date as text, active flag, m3u8 and mp4 file names with
 * existence flags, and its images.
 */
package com.eb.appvideotv.data.model

data class PlaylistImageCampaign(
    val name: String,
    val endDate: String,
    val isActive: Boolean,
    val existFilem3u8: Boolean,
    val fileNamem3u8: String,
    val fileNamemp4: String,
    val existFilmp4: Boolean,
    val images: List<ImageItem>
)
