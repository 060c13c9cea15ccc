/*
 * Holds one comment with its poster's name and image, post date and optional previous entry date.
 */
package com.evvonia.nativeandroid.models

import com.evvonia.nativeandroid.utils.LoadingState
import java.util.Date

data class CommentEntry(
        var post_by: Int,
        var first_name: String,
        var last_name: String,
        var profile_img: String,
        var comment: String,
        var post_date: Date,
        var previousEntryDate: Date?,
        var state: Int = LoadingState.STATE_DEFAULT,
        var listPosition: Int = 0

)
