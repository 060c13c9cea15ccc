/*
 * Shows a UserPhoto in a gallery cell, with a progress bar in its place while no photo is bound.
 * bind(null) shows the bar and hides the image. For a real photo, showPhotoItem builds a Bitmap
 * with getImage on the calling thread, passes it to Glide to display, and then swaps the bar for
 * the image.
 */
package com.evvonia.nativeandroid.view_holders

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.comp_photo_upload.UserPhoto
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.views.GalleryImageContainer

class PhotoViewHolder(galleryImageView: GalleryImageContainer) : RecyclerView.ViewHolder(galleryImageView) {

    companion object {
        fun create(parent: ViewGroup): PhotoViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.component_gallery_photo_layout, parent, false) as GalleryImageContainer
            return PhotoViewHolder(view)
        }
    }

    private val photoImageView = galleryImageView.findViewById<ImageView>(R.id.photo_imageView)
    private val photoProgressBar = galleryImageView.findViewById<ProgressBar>(R.id.photo_progressBar)
    private var userPhoto: UserPhoto? = null

    fun bind(userPhoto: UserPhoto?) {
        if (userPhoto == null) {
            // INVISIBLE keeps the image's space, so the cell size stays the same while loading.
            photoImageView.visibility = View.INVISIBLE
            photoProgressBar.visibility = View.VISIBLE
        } else {
            showPhotoItem(userPhoto)
        }
    }

    private fun showPhotoItem(userPhoto: UserPhoto){
        this.userPhoto = userPhoto
        // getImage decodes the file synchronously before Glide receives the Bitmap.
        Glide.with(itemView.context).asBitmap().load(getImage(userPhoto)).into(photoImageView)

        photoProgressBar.visibility = View.INVISIBLE
        photoImageView.visibility = View.VISIBLE
    }

    // Prefers the thumbnail file; otherwise scales the full image down to a 450x450 thumbnail
    private fun getImage(userPhoto: UserPhoto): Bitmap {
        val thumbnailPath = userPhoto.thumbnailUrl
        // An empty path is treated the same as a missing one, which makes the code fall back to
        // the full image.
        val useThumbnail = !(thumbnailPath == null || thumbnailPath == "")
        val path = if (useThumbnail) thumbnailPath else userPhoto.fullImageUrl

        // Logs which path was picked, whether the thumbnail or the full image.
        LOGGER.logInformation("PHOTO","URL: $path")

        return if (useThumbnail) {
            // The scheme prefix is removed so that BitmapFactory gets a plain filesystem path.
            BitmapFactory.decodeFile(path!!.replace("file://", ""))
        } else {
            val miniPic = BitmapFactory.decodeFile(path!!.replace("file:///", ""))
            // extractThumbnail scales the full image and crops it from the centre to the fixed
            // size.
            ThumbnailUtils.extractThumbnail(miniPic, 450, 450)
        }
    }
}
