/*
 * Shows a full-screen YouTube player for the video ID passed in the fragment arguments under
 * "videoId" and plays it from the start once the player is ready. When playback ends, it posts
 * back to the main looper to show a toast and asks the host MainActivity to load its default
 * player fragment. The player view is built in onCreateView, wired in onViewCreated and released
 * in onDestroyView. The screen is kept on between onResume and onPause.
 */
package com.eb.appvideotv.ui.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.eb.appvideotv.MainActivity
import com.eb.appvideotv.util.ScreenAwakeHelper
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class YouTubeFragment : Fragment() {
    private lateinit var youTubePlayerView: YouTubePlayerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Built in code with no layout file; this assignment must happen before onViewCreated and
        // onDestroyView read the lateinit field.
        youTubePlayerView = YouTubePlayerView(requireContext())
        youTubePlayerView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return youTubePlayerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The player view follows this fragment's view lifecycle. It is registered before the early
        // return, so it is observed even when no video is given.
        viewLifecycleOwner.lifecycle.addObserver(youTubePlayerView)

        // With no arguments or no "videoId" key, no listener is added, so the player stays idle
        // and the ended-video return never fires.
        val videoId = arguments?.getString("videoId") ?: return

        youTubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                // 0f is the start position in seconds, so the video always begins at the start.
                youTubePlayer.loadVideo(videoId, 0f)
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
                if (state == PlayerConstants.PlayerState.ENDED) {
                    // Al terminar el video se vuelve al reproductor por defecto
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(requireContext(), "✅ Video finalizado, retornando al reproductor", Toast.LENGTH_SHORT).show()

                        (activity as? MainActivity)?.loadDefaultPlayerFragmentIfNeeded()
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        // Releases the player together with the view, before super tears the view down.
        youTubePlayerView.release()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the clear in onPause, so the screen stays on only while this fragment is
        // resumed.
        ScreenAwakeHelper.keepScreenOn(this)
    }

    override fun onPause() {
        super.onPause()
        ScreenAwakeHelper.clearKeepScreenOn(this)
    }
}
