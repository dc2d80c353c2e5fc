/*
 * Immutable named audio campaign with end date, active flag, m3u8 and mp4 file names with
 * existence flags, and an AudioItem list.
 */
package com.eb.appvideotv.data.model

data class PlaylistAudioCampaign(
    val name: String,
    val endDate: String,
    val isActive: Boolean,
    val existFilem3u8: Boolean,
    val fileNamem3u8: String,
    val fileNamemp4: String,
    val existFilmp4: Boolean,
    val audios: List<AudioItem>
)
