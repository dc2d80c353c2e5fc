/*
 * Asks the API for the active live stream once the view exists, then shows it in one of two ways.
 * YouTube sources hand off to a YouTubeFragment that takes this fragment's place. Other sources
 * play in an ExoPlayer inside a full-screen black frame. A missing response or an unknown source
 * type only shows a toast. When playback ends, MainActivity is asked to load its default player.
 * The screen is kept awake only while the fragment is resumed.
 */
package com.eb.appvideotv.ui.main

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.eb.appvideotv.MainActivity
import com.eb.appvideotv.data.network.ApiCustomSetup
import com.eb.appvideotv.util.ScreenAwakeHelper
import kotlinx.coroutines.launch
import java.io.IOException

class LiveFragment : Fragment() {

    /**
     * Assigned in onCreateView, before onViewCreated's coroutine can reach showWithExoPlayer.
     */
    private lateinit var playerView: PlayerView
    /**
     * Stays null for YouTube and fallback paths; set by showWithExoPlayer and released in
     * onDestroyView.
     */
    private var player: ExoPlayer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = requireContext()
        val frameLayout = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        // Kept hidden with controls off until a player is attached, so only the black frame shows
        // meanwhile.
        playerView = PlayerView(context).apply {
            useController = false
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            visibility = View.GONE
        }

        frameLayout.addView(playerView)
        return frameLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs in the view's lifecycle scope, so the request is cancelled if the view is
        // destroyed before it answers.
        viewLifecycleOwner.lifecycleScope.launch {
            val apiService = ApiCustomSetup.createApiService(requireContext())
            // Only IOException is turned into a null response; any other exception escapes the
            // coroutine.
            val response = try { apiService.getActiveLive() } catch (e: IOException) { null }

            val live = response?.body()
            if (live != null) {
                // Matching is case-insensitive, so "HLS" and "m3u8" both take the HLS path, while
                // "rtmp" goes through the progressive source like mp4.
                when (live.sourceType.lowercase()) {
                    "youtube", "youtubeiframe" -> showYouTube(live.videoUrl)
                    "hls", "m3u8" -> showWithExoPlayer(live.videoUrl, isHls = true)
                    "mp4", "url", "manual" -> showWithExoPlayer(live.videoUrl, isHls = false)
                    "rtmp" -> showWithExoPlayer(live.videoUrl, isHls = false)
                    else -> showFallbackMessage("Tipo de video no compatible: ${live.sourceType}")
                }
            } else {
                // Also reached on error responses, since Retrofit gives a null body for them, and
                // when the request fails.
                showFallbackMessage("No hay transmisión activa.")
            }
        }
    }

    private fun showYouTube(videoUrl: String) {
        // Only the "v" query parameter is read; a URL whose query is v=abc gives "abc", and a URL
        // without it passes a null videoId.
        val videoId = Uri.parse(videoUrl).getQueryParameter("v")
        val ytFragment = YouTubeFragment().apply {
            arguments = bundleOf("videoId" to videoId)
        }
        // Uses this fragment's own id as the container, so the YouTube fragment replaces this one
        // in the same slot.
        parentFragmentManager.beginTransaction()
            .replace(this@LiveFragment.id, ytFragment)
            .commit()
    }



    private fun showWithExoPlayer(url: String, isHls: Boolean) {
        val context = requireContext()

        // HLS needs the segmented-playlist source; every other type is treated as a single
        // progressive stream.
        val mediaSource: BaseMediaSource = if (isHls) {
            HlsMediaSource.Factory(DefaultDataSource.Factory(context))
                .createMediaSource(MediaItem.fromUri(url))
        } else {
            ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context))
                .createMediaSource(MediaItem.fromUri(url))
        }

        player = ExoPlayer.Builder(context).build().apply {
            setMediaSource(mediaSource)
            prepare()
            playWhenReady = true


            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Log.e("Playback", "Error al reproducir: ${error.message}")
                    Toast.makeText(context, "Error al reproducir. Reintentando...", Toast.LENGTH_SHORT).show()

                    // Retry playback after a short pause
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Reprepares the same player after 5000 ms; each new error schedules
                        // another attempt, so a failing stream keeps retrying every 5 seconds.
                        prepare()
                        playWhenReady = true
                    }, 5000)
                }

                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        // The activity is read when the posted block runs; if the fragment is
                        // detached by then it is null and nothing is loaded.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, "✅ Video finalizado, retornando al reproductor por defecto", Toast.LENGTH_SHORT).show()
                            val activity = activity
                            if (activity is MainActivity) {
                                activity.loadDefaultPlayerFragmentIfNeeded()
                            }
                        }
                    }
                }
            })
        }

        // Attaching the player first means the view never becomes visible without a video source
        // behind it.
        playerView.player = player
        playerView.visibility = View.VISIBLE
    }



    private fun showFallbackMessage(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    override fun onDestroyView() {
        // For the YouTube and fallback paths player is null, so nothing is released.
        player?.release()
        super.onDestroyView()

    }

    override fun onResume() {
        super.onResume()
        // Keeping the screen on is tied to the resumed state and undone in onPause.
        ScreenAwakeHelper.keepScreenOn(this)
    }

    override fun onPause() {
        super.onPause()
        ScreenAwakeHelper.clearKeepScreenOn(this)
    }




}
