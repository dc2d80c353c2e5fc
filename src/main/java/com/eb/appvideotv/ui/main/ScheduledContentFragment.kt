/*
 * Shows one scheduled item (an image, a video or an audio stream) for a set number of seconds,
 * then asks MainActivity to load the default player. newInstance packs type, URL and duration into
 * the arguments. onCreateView reads them and builds a black frame holding a hidden ImageView and
 * PlayerView. onViewCreated reveals whichever view the type needs and starts the return timer.
 * onDestroyView cancels that timer and releases any player.
 */
package com.eb.appvideotv.ui.main

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.eb.appvideotv.MainActivity
import com.eb.appvideotv.util.ScreenAwakeHelper

class ScheduledContentFragment : Fragment() {

    private lateinit var imageView: ImageView
    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null
    /**
     * Main-looper handler that carries only the return timer, so clearing it in onDestroyView
     * cancels that timer.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var contentType: String = ""
    private var contentUrl: String = ""
    private var contentDuration: Int = 10

    companion object {
        /**
         * onCreateView calls requireArguments, so an instance created without this factory throws
         * when its view is built.
         */
        fun newInstance(type: String, url: String, duration: Int): ScheduledContentFragment {
            return ScheduledContentFragment().apply {
                arguments = Bundle().apply {
                    putString("type", type)
                    putString("url", url)
                    putInt("duration", duration)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Missing arguments fall back to type "image", an empty URL and 10 seconds.
        contentType = requireArguments().getString("type") ?: "image"
        contentUrl = requireArguments().getString("url") ?: ""
        // Seconds; for example, 30 becomes a 30000 ms delay before the default player is loaded.
        contentDuration = requireArguments().getInt("duration", 10)

        val layout = FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        // ImageView
        imageView = ImageView(layout.context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Scales the image to fit while keeping its aspect ratio, leaving black bars from the
            // frame background.
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
        }

        // PlayerView
        playerView = PlayerView(layout.context).apply {
            useController = false
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            visibility = View.GONE
        }

        layout.addView(imageView)
        layout.addView(playerView)

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dataSourceFactory = DefaultDataSource.Factory(requireContext())

        // Type matching ignores case, so "Video" and "VIDEO" both play.
        when (contentType.lowercase()) {
            "image" -> {
                imageView.visibility = View.VISIBLE
                // Glide ties the load to this fragment's lifecycle, so the request stops with it.
                Glide.with(this).load(contentUrl).into(imageView)
            }

            "video" -> {
                playerView.visibility = View.VISIBLE
                player = ExoPlayer.Builder(requireContext()).build().apply {
                    val mediaItem = MediaItem.fromUri(contentUrl)
                    // HLS is chosen when ".m3u8" appears anywhere in the URL, ignoring case; for
                    // example, "/live/index.M3U8?t=1" is HLS, and every other URL is played
                    // progressively.
                    val mediaSource = if (contentUrl.contains(".m3u8", true)) {
                        HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                    } else {
                        ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                    }

                    setMediaSource(mediaSource)
                    prepare()
                    playWhenReady = true

                    addListener(object : Player.Listener {
                        // Errors are only logged and toasted; playback stays stopped until the
                        // timer moves on.
                        override fun onPlayerError(error: PlaybackException) {
                            Log.e("Playback", "Error al reproducir: ${error.message}")
                            Toast.makeText(context, "Error al reproducir. Reintentando...", Toast.LENGTH_SHORT).show()
                        }
                    })
                }

                playerView.player = player
            }

            "audio" -> {
                // Audio gets no view: the PlayerView stays hidden and the frame shows black. The
                // source is always progressive, even for .m3u8 URLs.
                player = ExoPlayer.Builder(requireContext()).build().apply {
                    val mediaItem = MediaItem.fromUri(contentUrl)
                    setMediaSource(
                        ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem)
                    )
                    prepare()
                    playWhenReady = true
                }
            }

            else -> {
                // The return timer is still scheduled below, so an unsupported type shows a black
                // screen for the full duration.
                Toast.makeText(requireContext(), "Tipo de contenido no soportado: $contentType", Toast.LENGTH_SHORT).show()
            }
        }

        // Return to the default player once the content's duration (in seconds) has elapsed
        handler.postDelayed({
            // activity is null once the fragment is detached; nothing is then loaded.
            (activity as? MainActivity)?.loadDefaultPlayerFragment()
        }, contentDuration * 1000L)
    }

    override fun onDestroyView() {
        // A null token removes every pending callback, so a view destroyed before the duration
        // ends never calls loadDefaultPlayerFragment.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        // Cleared so a released player is never referenced again if the view is recreated.
        player = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The screen is kept on only while resumed and cleared in onPause.
        ScreenAwakeHelper.keepScreenOn(this)
    }

    override fun onPause() {
        super.onPause()
        ScreenAwakeHelper.clearKeepScreenOn(this)
    }

}
