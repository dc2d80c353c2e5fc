/*
 * Shows a black full-screen view with a pulsing logo and a status line, then fetches an audio
 * playlist and plays it in an endless loop. onCreateView builds the views and starts the pulse
 * animation. onViewCreated runs a coroutine tied to the view lifecycle: it fetches the playlist
 * and turns each usable item into a media source chosen by file extension. It then chains those
 * sources into one ExoPlayer that repeats all of them. The player, the animator and the handler
 * are shared with onDestroyView, which cancels the animation, drops pending retries and releases
 * the player.
 */
package com.eb.appvideotv.ui.playback

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.bumptech.glide.Glide
import com.eb.appvideotv.data.network.ApiCustomSetup
import com.eb.appvideotv.util.PreferencesHelper
import com.eb.appvideotv.util.ScreenAwakeHelper
import kotlinx.coroutines.launch

class PlaybackAudioFragment : Fragment() {
    private var player: ExoPlayer? = null
    private lateinit var statusTextView: TextView
    private lateinit var logoImageView: ImageView
    private var pulse: ObjectAnimator? = null
    /**
     * Main-thread handler used only to post delayed retries; onDestroyView clears it so no retry
     * outlives the view.
     */
    private val handler = Handler(Looper.getMainLooper())
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        val root = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }
        logoImageView = ImageView(context).apply {
            // LayoutParams sizes are in pixels, so the logo box is 300 by 300 px whatever the
            // screen density.
            layoutParams = FrameLayout.LayoutParams(300, 300, Gravity.CENTER)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        Glide.with(this)
            .load("https://media.example/assets/img/logo.png")
            .into(logoImageView)
        statusTextView = TextView(context).apply {
            text = "Reproduciendo audio..."
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // Pixels as well: the text sits 80 px above the bottom edge.
                bottomMargin = 80
            }
        }
        // The logo grows to 105% of its size; with REVERSE and 700 ms per leg, one grow-and-shrink
        // cycle takes 1400 ms.
        val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.05f)
        val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.05f)

        pulse = ObjectAnimator.ofPropertyValuesHolder(logoImageView, scaleX, scaleY).apply {
            duration = 700
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // The pulse starts at once and keeps running while the playlist loads and plays, until
            // onDestroyView cancels it.
            start()
        }
        root.addView(logoImageView)
        root.addView(statusTextView)
        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val context = requireContext()
                val api = ApiCustomSetup.createApiService(context)
                val endpoint = PreferencesHelper.getClientEndpoint(context)
                val response = api.getAudioPlaylist()
                // All playlists' audios are flattened into one list, and only items with
                // existFilem3u8 set are kept; a null body becomes an empty list, so nothing plays.
                val audios = response.body().orEmpty()
                    .flatMap { it.audios }
                    .filter { it.existFilem3u8 }
                // With no usable items, no player is built and the view keeps showing the logo and
                // status text.
                if (audios.isNotEmpty()) {
                    val dataSourceFactory = DefaultDataSource.Factory(context)
                    val sources = ConcatenatingMediaSource()
                    for (item in audios) {
                        // For an endpoint E and a file name "song.mp3", this gives
                        // "E/videos/song.mp3".
                        val url = "$endpoint/videos/${item.fileNamem3u8}"
                        val mediaItem = MediaItem.fromUri(url)
                        // The extension check ignores case, so "A.M3U8" is treated as HLS, "b.MP3"
                        // and "c.mp4" load progressively, and "d.aac" falls to the else branch and
                        // yields null.
                        val mediaSource = when {
                            item.fileNamem3u8.endsWith(
                                ".m3u8",
                                true
                            ) -> HlsMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(mediaItem)

                            item.fileNamem3u8.endsWith(
                                ".mp3",
                                true
                            ) || item.fileNamem3u8.endsWith(
                                ".mp4",
                                true
                            ) -> ProgressiveMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(mediaItem)

                            else -> {
                                Log.w("PlaybackAudio", "Formato no reconocido: $url")
                                null
                            }
                        }
                        // Null sources are skipped. If every item is skipped, the player is still
                        // built, with an empty concatenation.
                        mediaSource?.let { sources.addMediaSource(it) }
                    }
                    // The player is created only after every source has been added, so it starts
                    // with the full list.
                    player = ExoPlayer.Builder(context).build().apply {
                        setMediaSource(sources)
                        // After the last source ends, playback wraps back to the first.
                        repeatMode = Player.REPEAT_MODE_ALL
                        prepare()
                        playWhenReady = true
                        // Retry playback a few seconds after an error
                        addListener(object : Player.Listener {
                            override fun onPlayerError(error: PlaybackException) {
                                Log.e("Playback", "Error al reproducir: ${error.message}")
                                Toast.makeText(
                                    context,
                                    "Error al reproducir. Reintentando...",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Each error schedules a new prepare after 5000 ms. Every failed
                                // attempt triggers another one, so retries keep going while
                                // errors recur and the view exists.
                                handler.postDelayed({
                                    // Inside the listener, prepare and playWhenReady resolve to
                                    // the ExoPlayer from the enclosing apply.
                                    prepare()
                                    playWhenReady = true
                                }, 5000)
                            }
                        })

                    }
                }
            } catch (e: Exception) {
                // Any failure while fetching or building the sources is only logged; the screen
                // keeps its logo and text.
                Log.e("PlaybackAudioFragment", "Error al cargar audio", e)
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Pending retries are removed before the release, so a queued callback cannot call prepare
        // on a released player.
        pulse?.cancel()
        handler.removeCallbacksAndMessages(null)
        player?.release()
        // Clearing the reference makes the safe calls above skip the player on any later pass.
        player = null
    }
    override fun onResume() {
        super.onResume()
        // The screen is kept on only while the fragment is resumed; onPause undoes it.
        ScreenAwakeHelper.keepScreenOn(this)
    }

    override fun onPause() {
        super.onPause()
        ScreenAwakeHelper.clearKeepScreenOn(this)
    }
}
