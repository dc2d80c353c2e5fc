/*
 * Plays the HLS videos from the fetched campaigns as one looping full-screen playlist.
 * reloadContent fetches the campaign list, keeps the videos that have an m3u8 file, concatenates
 * their HLS sources and swaps in a fresh ExoPlayer shown by the PlayerView built in onCreateView.
 * It runs when the view is created, on each content-reload event from the activity-scoped SignalR
 * view model, and in onStart after onStop has released the player. The fragment owns the player:
 * onStop releases it and sets the field to null.
 */
package com.eb.appvideotv.ui.playback

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.eb.appvideotv.data.network.ApiCustomSetup
import com.eb.appvideotv.util.PreferencesHelper
import com.eb.appvideotv.util.ScreenAwakeHelper
import com.eb.appvideotv.util.SignalREventObserver
import com.eb.appvideotv.viewmodel.SignalREventViewModel

import kotlinx.coroutines.launch
import java.io.IOException

class PlaybackVideoFragment : Fragment() {

    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null
    private lateinit var signalREventViewModel: SignalREventViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Scoped to the activity, so this is the same instance the activity gets from
        // ViewModelProvider.
        signalREventViewModel =
            ViewModelProvider(requireActivity())[SignalREventViewModel::class.java]

        // Each content-reload event reruns reloadContent, which replaces the current player with
        // one built from a fresh playlist.
        SignalREventObserver.observe(
            owner = viewLifecycleOwner,
            viewModel = signalREventViewModel,
            onContentReload = { reloadContent() }
        )

        playerView = PlayerView(requireContext()).apply {
            useController = false
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // FILL stretches the video over the whole view and ignores its aspect ratio.
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        }

        return playerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reloadContent()
    }

    private fun reloadContent() {
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val context = requireContext()
            val apiService = ApiCustomSetup.createApiService(context)
            // A failed request or a null response body counts as an empty campaign list.
            val campaignList = try { apiService.getVideoPlaylist().body() } catch (e: IOException) { null } ?: emptyList()

            // Videos from all campaigns are flattened in campaign order, and those without an m3u8
            // file are dropped. For example, campaigns holding [a, b] and [c], where b has no
            // m3u8, give [a, c].
            val videoList = campaignList
                .flatMap { it.videos }
                .filter { it.existFilem3u8 }

            // When nothing is playable the existing player, if there is one, keeps running
            // untouched.
            if (videoList.isNotEmpty()) {
                val playlist = ConcatenatingMediaSource()
                val dataSourceFactory = DefaultDataSource.Factory(context)

                // Each URL is the stored client endpoint, then /videos/, then the file name;
                // endpoint E and file a.m3u8 give E/videos/a.m3u8.
                videoList.forEach { video ->
                    val url =
                        "${PreferencesHelper.getClientEndpoint(context)}/videos/${video.fileNamem3u8}"
                    val mediaItem = MediaItem.fromUri(url)
                    val hlsSource = HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem)
                    playlist.addMediaSource(hlsSource)
                }

                // Release the previous player so it doesn't keep playing after a reload
                player?.release()
                player = ExoPlayer.Builder(context).build().apply {
                    setMediaSource(playlist)
                    // REPEAT_MODE_ALL goes back to the first source after the last one, so the
                    // playlist plays endlessly.
                    repeatMode = Player.REPEAT_MODE_ALL
                    prepare()
                    playWhenReady = true

                    addListener(object : Player.Listener {
                        override fun onPlayerError(error: PlaybackException) {
                            Log.e("Playback", "Error al reproducir: ${error.message}")

                            // Puedes reintentar luego de un delay
                            Toast.makeText(
                                context,
                                "Error al reproducir. Reintentando...",
                                Toast.LENGTH_SHORT
                            ).show()

                            val handler = Handler(Looper.getMainLooper())
                            // After 5000 ms on the main looper, this same player instance is
                            // prepared again and set to play.
                            handler.postDelayed({
                                prepare()
                                playWhenReady = true
                            }, 5000)
                        }
                    })
                }


                // The view also keeps this reference, and onStart uses it to tell a released
                // player from a first start.
                playerView.player = player
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Releasing here frees the player while the fragment is stopped, but playerView.player
        // still points at the released instance.
        player?.release()
        player = null
    }

    /**
     * On the first start playerView.player is still null, so only onViewCreated loads content.
     * After onStop it still holds the released player, and that triggers the rebuild.
     */
    override fun onStart() {
        super.onStart()
        // A player released by onStop is built again on return.
        if (player == null && playerView.player != null) reloadContent()
    }

    override fun onResume() {
        super.onResume()
        ScreenAwakeHelper.keepScreenOn(this)
        // Sets immersive sticky full screen on each resume, and the LAYOUT flags lay the content
        // out as if the bars were hidden.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onPause() {
        super.onPause()
        // Pairs with keepScreenOn in onResume, so the screen can turn off while the fragment is
        // paused.
        ScreenAwakeHelper.clearKeepScreenOn(this)
    }
}
