/*
 * Fills a comment list row with the author's name, a status-or-time label, the comment text, a
 * circular avatar loaded through Glide, and a day header. The init block resolves colors through a
 * locale-adjusted context and converts paddings once per holder, so each bind only applies ready
 * values. The comment's loading state decides whether the label shows sending, retry or the post
 * time, each with its own text color, background tint and padding. The day header compares the
 * post date with the previous entry's date carried on the model. It labels yesterday, tomorrow or
 * today in words and falls back to a full date with year.
 */
package com.evvonia.nativeandroid.view_holders

import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.CommentEntry
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.LocaleSettings
import java.util.Calendar
import java.util.Calendar.DATE
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.YEAR
import java.util.Locale

class CommentViewHolder(root: LinearLayout) :
    RecyclerView.ViewHolder(root) {

    /**
     * Built from the application context by `LocaleSettings.getNewContext`. It is used for colors,
     * header strings and Glide, while the status label strings come from `postDate.context`
     * instead.
     */
    private val context: Context
    private val avatar: ImageView
    private val username: TextView
    private val postDate: TextView
    private val commentView: TextView
    private val topperDate: TextView

    /**
     * Stored by `showComment` before `setTopperDate` runs, which dereferences it with `!!`.
     */
    private var commentEntry: CommentEntry? = null
    /**
     * Reassigned on every bind so a reused holder does not keep the previous row's date.
     */
    private var previousCal: Calendar? = null

    /**
     * The value 0 is a fully transparent color, so the default state effectively removes the tint
     * applied by the sending and error states.
     */
    private var defaultBackground: Int = 0
    private val locale: Locale
    private val defaultColor: Int
    private val sendingColor: Int
    private val sendingBackground: Int
    private val errorColor: Int
    private val errorBackground: Int
    private val pTop: Int
    private val pBottom: Int
    private val pStartEnd: Int

    init {
        context = LocaleSettings.getNewContext(root.context.applicationContext)
        topperDate = root.findViewById(R.id.date_topper)
        avatar = root.findViewById(R.id.avatar_imageView)
        username = root.findViewById(R.id.username_textView)
        postDate = root.findViewById(R.id.postDate_textView)
        commentView = root.findViewById(R.id.comment_textView)

        locale = GlobalFunctions.locale

        defaultColor = ContextCompat.getColor(context, R.color.Gray_20)
        sendingColor = ContextCompat.getColor(context, R.color.Blue_20)
        sendingBackground = ContextCompat.getColor(context, R.color.Blue_00)
        errorColor = ContextCompat.getColor(context, R.color.Red_30)
        errorBackground = ContextCompat.getColor(context, R.color.Red_00)

        // `toInt` drops any fraction, so a converted value of 12.75 pixels becomes 12.
        pTop = GlobalUI.getPixelsFromDp(8f).toInt()
        pBottom = GlobalUI.getPixelsFromDp(8.5f).toInt()
        pStartEnd = GlobalUI.getPixelsFromDp(10f).toInt()
    }

    /**
     * A null entry returns without updating any view, so the row keeps its earlier content.
     */
    fun bind(commentFBO: CommentEntry?) {
        if (commentFBO != null) {
            showComment(commentFBO)
        }
    }

    private fun showComment(commentEntry: CommentEntry) {
        this.commentEntry = commentEntry

        username.text = commentEntry.first_name + ' ' + commentEntry.last_name

        // All three branches set color, tint, padding and text. Setting every property in every
        // branch matters because holders are reused, and a row that was showing retry must not
        // keep the red tint or padding once it is bound to a sent comment.
        when (commentEntry.state) {
            LoadingState.STATE_LOADING -> {
                postDate.setTextColor(sendingColor)
                postDate.backgroundTintList = ColorStateList.valueOf(sendingBackground)
                postDate.setPadding(pStartEnd, pTop, pStartEnd, pBottom)
                postDate.text = postDate.context.getString(R.string.HC_SENDING)
            }
            LoadingState.STATE_ERROR -> {
                postDate.setTextColor(errorColor)
                postDate.backgroundTintList = ColorStateList.valueOf(errorBackground)
                postDate.setPadding(pStartEnd, pTop, pStartEnd, pBottom)
                postDate.text = postDate.context.getString(R.string.HC_RETRY)
            }
            else -> {
                postDate.setTextColor(defaultColor)
                postDate.backgroundTintList = ColorStateList.valueOf(defaultBackground)
                // Padding is cleared here so the plain time label does not keep the extra padding
                // from a sending or error state.
                postDate.setPadding(0, 0, 0, 0)
                postDate.text = DateHelper.getTimeFormat(postDate.context, commentEntry.post_date)
            }
        }

        commentView.text = commentEntry.comment

        previousCal =
            if (commentEntry.previousEntryDate != null) Calendar.getInstance().apply { time = commentEntry.previousEntryDate!! } else null

        // Called after `previousCal` is assigned, because it reads that field.
        setTopperDate()

        // Glide loads asynchronously. The placeholder circle shows until the image arrives, a
        // half-size thumbnail is requested first, and the result is cropped to a circle.
        Glide.with(this.context)
            .asDrawable()
            .thumbnail(0.5f)
            .apply(RequestOptions.placeholderOf(R.drawable.custom_placeholder_circle))
            .apply(RequestOptions.circleCropTransform())
            .load(commentEntry.profile_img)
            .into(avatar)
    }

    // The date header is shown only when this comment falls on a different day than the previous one.
    private fun setTopperDate() {
        // Tomorrow and yesterday are computed from the current clock on each bind, so the same
        // comment can get a different label on a later day.
        val tomorrow = Calendar.getInstance().apply {
            add(DATE, 1)
        }
        val yesterday = Calendar.getInstance().apply {
            add(DATE, -1)
        }

        val postCal = Calendar.getInstance().apply {
            time = commentEntry!!.post_date
        }

        // `DateUtils.isToday` compares against the device's current date, while the next two
        // checks use year plus day-of-year. As a result, 31 December is correctly seen as
        // yesterday on 1 January.
        val isItemSameDay = DateUtils.isToday(postCal.time.time)
        val isItemTomorrow = postCal.get(YEAR) == tomorrow.get(YEAR) && postCal.get(DAY_OF_YEAR) == tomorrow.get(DAY_OF_YEAR)
        val isItemYesterday = postCal.get(YEAR) == yesterday.get(YEAR) && postCal.get(DAY_OF_YEAR) == yesterday.get(DAY_OF_YEAR)

        if (previousCal != null) {

            // Checks the year first so that equal day-of-year numbers in different years are not
            // treated as the same day.
            val isSameDay: Boolean = if (previousCal!!.get(YEAR) == postCal.get(YEAR)) {
                previousCal!!.get(DAY_OF_YEAR) == postCal.get(DAY_OF_YEAR)
            } else false

            if (!isSameDay) topperDate.text =
                getDateVerbiage(postCal, isItemSameDay, isItemTomorrow, isItemYesterday)

            showTopper(!isSameDay)

        } else {
            topperDate.text = getDateVerbiage(postCal, isItemSameDay, isItemTomorrow, isItemYesterday)
            showTopper(true)
        }
    }

    /**
     * Only the header changes here; unlike the calendar row, this layout has no divider to switch.
     */
    private fun showTopper(show: Boolean) {
        topperDate.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * At most one flag can be true, since each names a different calendar day. A comment from the
     * day before today gives the yesterday string, and one from a week ago falls through to
     * `getSimpleDateWithYear`.
     */
    private fun getDateVerbiage(
        cal: Calendar,
        isItemSameDay: Boolean,
        isItemTomorrow: Boolean,
        isItemYesterday: Boolean
    ): String {
        return if (isItemYesterday)
            context.getString(R.string.HC_YESTERDAY)
        else if (isItemTomorrow)
            context.getString(R.string.HC_TOMORROW)
        else if (isItemSameDay)
            context.getString(R.string.HC_TODAY)
        else DateHelper.getSimpleDateWithYear(cal)
    }

    companion object {

        /**
         * The cast requires the inflated layout's root to be a LinearLayout. Otherwise it throws
         * ClassCastException.
         */
        fun create(parent: ViewGroup): CommentViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_comments, parent, false)
            return CommentViewHolder(view as LinearLayout)
        }
    }
}
