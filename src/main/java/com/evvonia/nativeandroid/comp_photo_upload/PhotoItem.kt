/*
 * Pairs a thumbnail Uri with a full-size image string.
 */
package com.evvonia.nativeandroid.comp_photo_upload

import android.net.Uri

class PhotoItem (
        val thumbnailUri: Uri,
        val fullImageUriString: String)
