/*
 * Shows a large preview image above a list of device photos, and a tap on any item swaps the
 * preview. onCreate reads the starting URL from the arguments. onCreateView then inflates the
 * layout and runs init, which gets a fragment-scoped PhotosViewModel, attaches the inner adapter
 * and observes the photo list. The adapter reads its rows straight from that ViewModel, and init
 * casts the host activity to CameraMainActivity.
 */
package com.evvonia.nativeandroid.comp_photo_upload

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.view_holders.PhotoViewHolder
import com.evvonia.nativeandroid.views.SquareImageView

/**
 * Argument key for the URL shown in the preview before any gallery photo replaces it.
 */
private const val CURRENT_PHOTO = "CURRENT_PHOTO"

class GalleryFragment : Fragment() {
    private lateinit var rootView: View
    /**
     * Stays empty when the fragment is created without arguments or without this key.
     */
    private var currentProfileUrl = ""
    private val adapter = PhotoAdapter()
    /**
     * Set in init; the adapter reads its item count and rows through it.
     */
    lateinit var viewModel: PhotosViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            currentProfileUrl = it.getString(CURRENT_PHOTO, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_camera_gallery, container, false)
        init()
        return rootView
    }

    private fun init() {
        viewModel = ViewModelProviders.of(this).get(PhotosViewModel::class.java)
        rootView.findViewById<RecyclerView>(R.id.gallery_recyclerView).adapter = adapter
        // On every emission the list is redrawn, and if the list is non-empty its first entry
        // replaces the preview.
        viewModel.photos.observe(this) {
            adapter.notifyDataSetChanged()
            val photos = viewModel.photos.value!!
            if (photos.isNotEmpty()) {
                loadImage(Uri.parse(photos[0].fullImageUrl))
            }
        }
        // Shows the URL passed through newInstance; a later non-empty emission replaces it.
        val uri = Uri.parse(currentProfileUrl)
        loadImage(uri)
        (lifecycleActivity as CameraMainActivity).registerObservable()
    }

    /**
     * Cross-fades the given image into the preview view; needs rootView inflated and the fragment
     * attached, since context is asserted non-null.
     */
    fun loadImage(url: Uri) {
        Glide.with(context!!).asDrawable().load(url)
                .transition(DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true)))
                .into(rootView.findViewById<SquareImageView>(R.id.currentProfileImage))
    }

    /**
     * Reruns the media query; the new rows reach the adapter through the observer set up in init.
     */
    fun updatePhotoAdapter() {
        viewModel.loadPhotos(lifecycleActivity!!.application)
    }

    companion object {
        @JvmStatic
        fun newInstance(current: String) =
                GalleryFragment().apply {
                    arguments = Bundle().apply {
                        putString(CURRENT_PHOTO, current)
                    }
                }
    }

    interface RegisterObservable {
        fun registerObservable()
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            return PhotoViewHolder.create(parent)
        }

        override fun getItemCount(): Int {
            return viewModel.getItemCount()
        }

        /**
         * Tapping a row shows that photo's full image in the preview.
         */
        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            val photo = viewModel.photos.value!![position]
            holder.bind(photo)
            holder.itemView.setOnClickListener {
                loadImage(Uri.parse(photo.fullImageUrl))
            }
        }
    }
}
