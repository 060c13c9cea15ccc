/*
 * Fills one news row with the headline, the poster's name as the description, and a day header
 * when the item starts a new day. bind ignores null. Otherwise showNews stores the item and the
 * previous entry's date before calling setTopperDate, which reads both. showTopper always shows
 * exactly one of the header or the divider.
 */
package com.evvonia.nativeandroid.view_holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.News
import com.evvonia.nativeandroid.utils.DateHelper

import java.util.Calendar

class NewsViewHolder(root: LinearLayout) : RecyclerView.ViewHolder(root) {

    companion object {
        fun create(parent: ViewGroup): NewsViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_news, parent, false) as LinearLayout
            return NewsViewHolder(view)
        }
    }

    /**
     * Only showNews sets this, so setTopperDate's !! depends on showNews having run first.
     */
    var news: News? = null
    private var previousDate: Calendar? = null
    val layout: LinearLayout = root.findViewById<LinearLayout>(R.id.entry_layout)
    private var topperLayout = root.findViewById<FrameLayout>(R.id.topper_layout)
    private var topperDateView = root.findViewById<TextView>(R.id.topper_date)
    private var divider = root.findViewById<View>(R.id.divider_view)
    private var headline = root.findViewById<TextView>(R.id.headline_textView)
    private var description = root.findViewById<TextView>(R.id.description_textView)

    fun bind(news: News?) {
        if (news != null) {
            showNews(news)
        }
    }

    private fun showNews(news: News) {
        this.news = news
        headline.text = news.headline
        // The description line shows who posted the item, not body text.
        description.text = news.postByName
        // When there is no previous date, the item is treated as the first of its day.
        previousDate = if (news.previousEntryDate != null) {
            val cal = Calendar.getInstance()
            cal.time = news.previousEntryDate!!
            cal
        } else {
            null
        }
        setTopperDate()
    }

    // The date header is shown only when this item starts a new day in the list
    private fun setTopperDate() {
        val cal = Calendar.getInstance()
        // The header is grouped by postDate, so it must be non-null.
        cal.time = news!!.postDate
        if(previousDate != null) {
            // Same-day means equal year and day of year. Two posts on one day give false and keep
            // the divider, while posts a day apart give true and show the header.
            val showTopper = !(previousDate!!.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                    previousDate!!.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            if (showTopper) {
                // The header text is only set when the header will be visible.
                topperDateView.text = DateHelper.getDateWithVerbiage(layout.context, cal, true)
            }
            showTopper(showTopper)
        }else{
            // With no previous entry, the header is always shown with this item's date.
            topperDateView.text = DateHelper.getDateWithVerbiage(layout.context, cal, true)
            showTopper(true)
        }

    }

    private fun showTopper(show: Boolean) {
        topperLayout.visibility = if (show) View.VISIBLE else View.GONE
        divider.visibility = if (show) View.GONE else View.VISIBLE
    }
}
