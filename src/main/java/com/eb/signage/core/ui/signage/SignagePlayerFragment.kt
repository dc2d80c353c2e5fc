package com.eb.signage.core.ui.signage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.eb.appvideotv.ui.playback.PlaybackAudioFragment
import com.eb.appvideotv.ui.playback.PlaybackImageFragment
import com.eb.appvideotv.ui.playback.PlaybackVideoFragment
import com.eb.appvideotv.util.PreferencesHelper
import com.eb.signage.core.SignageCore

/**
 * Hosts the default player chosen in the stored configuration: "image", "audio", or video for
 * anything else.
 */
class SignagePlayerFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(SignageCore.config.playerLayoutRes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores the player already shown.
        if (savedInstanceState == null) {
            val player = when (PreferencesHelper.getDefaultPlayer(requireContext())?.lowercase()) {
                "image" -> PlaybackImageFragment()
                "audio" -> PlaybackAudioFragment()
                else -> PlaybackVideoFragment()
            }
            childFragmentManager.beginTransaction()
                .replace(view.id, player)
                .commit()
        }
    }
}
