/*
 * One gallery row: an optional thumbnail path and a full image URL.
 */
package com.evvonia.nativeandroid.comp_photo_upload

class UserPhoto (
        val thumbnailUrl: String?,
        val fullImageUrl: String)
