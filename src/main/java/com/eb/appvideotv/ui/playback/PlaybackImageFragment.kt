/*
 * Plays an endless slideshow of images taken from a fetched playlist. onViewCreated fetches the
 * playlists, keeps only the active ones and flattens their images into imageItems. showNextImage
 * loads the current image into the full-screen view, advances index and posts itself again after
 * that image's duration. This self-scheduling chain on the shared handler runs until onDestroyView
 * removes the pending post.
 */
package com.eb.appvideotv.ui.playback

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.eb.appvideotv.data.model.ImageItem
import com.eb.appvideotv.data.network.ApiCustomSetup
import com.eb.appvideotv.util.PreferencesHelper
import com.eb.appvideotv.util.ScreenAwakeHelper
import kotlinx.coroutines.launch
import java.io.IOException

class PlaybackImageFragment : Fragment() {
    private lateinit var imageView: ImageView
    private var imageItems: List<ImageItem> = emptyList()
    /**
     * Position of the image to show next; it wraps around at imageItems.size.
     */
    private var index = 0
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        imageView = ImageView(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.BLACK)
        }
        return imageView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view, so a late answer starts no slideshow once the view is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            val api = ApiCustomSetup.createApiService(requireContext())
            // Only IOException is mapped to null here; any other exception from the call is not
            // caught.
            val response = try { api.getImagePlaylist() } catch (e: IOException) { null }
            // The filter runs before flatMap, so an inactive playlist drops all of its images.
            imageItems = response?.body().orEmpty()
                .filter { it.isActive }
                .flatMap { it.images }
            // With no images, the chain never starts and the view stays black.
            if (imageItems.isNotEmpty()) {
                showNextImage()
            }
        }
    }
    private fun showNextImage() {
        val current = imageItems[index]
        val endpoint = PreferencesHelper.getClientEndpoint(requireContext())
        // The endpoint and the item's url are joined as they are, with no separator added.
        val url = "$endpoint${current.url}"
        Glide.with(this)
            .load(url)
            .into(imageView)

        val duration = current.duration
        // With 3 images, index 2 becomes (2 + 1) % 3 = 0, so the slideshow loops.
        index = (index + 1) % imageItems.size
        // postDelayed reads duration as milliseconds; each call schedules exactly one successor.
        handler.postDelayed({ showNextImage() }, duration)
    }

    override fun onDestroyView() {
        // Removing the pending post ends the chain, so showNextImage never runs after the view is
        // gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
    override fun onResume() {
        super.onResume()
        ScreenAwakeHelper.keepScreenOn(this)
    }

    override fun onPause() {
        super.onPause()
        ScreenAwakeHelper.clearKeepScreenOn(this)
    }
}
