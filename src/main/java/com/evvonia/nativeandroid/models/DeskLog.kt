/*
 * Models one desk log entry as a mutable data class: its author, dates, deactivation and complaint
 * links, the ids of its readers and its replies. Equality and hashing cover every constructor
 * property but not the read flag declared in the body.
 */
package com.evvonia.nativeandroid.models

import java.util.Date

data class DeskLog (var id: Int, var active: Boolean, var headline: String, var body: String,
                var post_by: Int, var post_by_firstName: String, var post_by_lastName: String,
                var post_by_img: String, var post_date: Date, var start_date: Date, var last_updated: Date?,
               var deactivated_by: Int?, var deactivated_by_firstName: String?, var deactivated_by_lastName: String?,
               var related_complaint: Int?, var read_by: HashSet<Int>, var replies: ArrayList<CommentEntry>, var previousEntryDate: Date?) {

    /**
     * Kept out of the constructor, so equals, hashCode, toString and copy ignore it, and a copy()
     * starts with read set to false.
     */
    var read: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeskLog) return false

        if (id != other.id) return false
        if (active != other.active) return false
        if (headline != other.headline) return false
        if (body != other.body) return false
        if (post_by != other.post_by) return false
        if (post_by_firstName != other.post_by_firstName) return false
        if (post_by_lastName != other.post_by_lastName) return false
        if (post_by_img != other.post_by_img) return false
        if (post_date != other.post_date) return false
        if (start_date != other.start_date) return false
        if (last_updated != other.last_updated) return false
        if (deactivated_by != other.deactivated_by) return false
        if (deactivated_by_firstName != other.deactivated_by_firstName) return false
        if (deactivated_by_lastName != other.deactivated_by_lastName) return false
        if (related_complaint != other.related_complaint) return false
        // Set equality, so reader ids match whatever their insertion order.
        if (read_by != other.read_by) return false
        // List equality is order-sensitive: the same replies in a different order make two entries
        // unequal.
        if (replies != other.replies) return false
        if (previousEntryDate != other.previousEntryDate) return false

        return true
    }

    /**
     * Folds the properties into a 31-based hash in the same order that equals compares them, with
     * null fields adding 0, so equal entries hash alike. Every property is var, so changing one
     * while the entry sits in a hash set or map key changes its hash.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (if (active) 1 else 0)
        result = 31 * result + headline.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + post_by
        result = 31 * result + post_by_firstName.hashCode()
        result = 31 * result + post_by_lastName.hashCode()
        result = 31 * result + post_by_img.hashCode()
        result = 31 * result + post_date.hashCode()
        result = 31 * result + start_date.hashCode()
        result = 31 * result + (last_updated?.hashCode() ?: 0)
        result = 31 * result + (deactivated_by ?: 0)
        result = 31 * result + (deactivated_by_firstName?.hashCode() ?: 0)
        result = 31 * result + (deactivated_by_lastName?.hashCode() ?: 0)
        result = 31 * result + (related_complaint ?: 0)
        result = 31 * result + read_by.hashCode()
        result = 31 * result + replies.hashCode()
        result = 31 * result + (previousEntryDate?.hashCode() ?: 0)
        return result
    }

    /**
     * Plain string constants; nothing in this class reads them.
     */
    companion object {
        const val START_DATE_KEY = "startdate"
        const val HEADLINE_KEY = "headline"
        const val BODY_KEY = "body"
    }
}
