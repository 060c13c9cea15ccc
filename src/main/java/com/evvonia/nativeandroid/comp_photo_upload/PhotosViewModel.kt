/*
 * Reads image paths from the external MediaStore into a LiveData list for the gallery. A load runs
 * when the ViewModel is created and again on each loadPhotos call, and each load replaces the
 * whole list.
 */
package com.evvonia.nativeandroid.comp_photo_upload

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class PhotosViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Caps how many rows one load collects.
         */
        private const val PHOTO_PAGE_SIZE = 240

        private const val mediaData = MediaStore.Images.Media.DATA
        private const val mediaId = MediaStore.Images.Media._ID
        private val externalURI: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }


    val photos = MutableLiveData<List<UserPhoto>>()

    init {
        loadPhotos(application)
    }

    fun getItemCount() = photos.value?.size ?: 0

    fun loadPhotos(application: Application) {
        val handler = Handler()
        val cur = application.contentResolver.query(externalURI,
                arrayOf(mediaData, mediaId), null, null, null)

        if (cur != null) {
            val photos = ArrayList<UserPhoto>()
            // Walks the cursor from its last row back to the first.
            if (cur.moveToLast()) {
                do {
                    // Checked before adding, so the list can reach 241 entries: at 240 the check
                    // fails and one more row is added.
                    if (photos.size > PHOTO_PAGE_SIZE) {
                        break
                    }
                    val photoId = cur.getLong(cur.getColumnIndexOrThrow(mediaId))
                    val fullPhotoUri = cur.getString(cur.getColumnIndexOrThrow(mediaData))

                    // Stays null when MediaStore has no mini thumbnail for this image id.
                    var thumbUri: String? = null
                    val curThumb = MediaStore.Images.Thumbnails.queryMiniThumbnail(application.contentResolver,
                            photoId, MediaStore.Images.Thumbnails.MINI_KIND, null)
                    if (curThumb != null && curThumb.count > 0) {
                        curThumb.moveToFirst()
                        thumbUri = curThumb.getString(curThumb.getColumnIndex(MediaStore.Images.Media.DATA))
                    }
                    curThumb?.close()
                    // Rows with no file path are skipped; the others get a file scheme prefix.
                    if (fullPhotoUri != null && fullPhotoUri != "") {
                        photos.add(UserPhoto(thumbUri, "file:///$fullPhotoUri"))
                    }
                } while (cur.moveToPrevious())
            }
            // postValue hands the list to the main thread, so observers receive it asynchronously.
            this.photos.postValue(photos)
            cur.close()
        }
    }
}
