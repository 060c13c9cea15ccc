/*
 * Fills one list row from a DeskLog entry: the headline, the last-updated time, an optional day
 * header, and styling for the read, active and queued states. create inflates the row. bind stores
 * the entry and turns its previousEntryDate into a Calendar. It then calls setTopperDate and then
 * setViewByStates, and both read the stored deskLog, so neither may run before bind has stored an
 * entry. The day header and the divider are never shown together, because showTopper always shows
 * one and hides the other. RecyclerView reuses rows, so the styling code sets each view's state in
 * both branches rather than relying on earlier values.
 */
package com.evvonia.nativeandroid.view_holders

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.DeskLog
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.GlobalUI

import java.util.Calendar

class LogViewHolder(var root: LinearLayout) : RecyclerView.ViewHolder(root)  {

    companion object {
        /**
         * The layout is inflated with attachToRoot false because RecyclerView attaches the row
         * itself. The cast requires the layout's root to be a LinearLayout.
         */
        fun create(parent: ViewGroup): LogViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_desk_logs, parent, false) as LinearLayout
            return LogViewHolder(view)
        }
    }

    private var deskLog: DeskLog? = null
    /**
     * Holds the day of the entry above this one. It is null when the entry carries no
     * previousEntryDate, and then the header is always shown.
     */
    private var previousCal: Calendar? = null
    /**
     * Only setViewByStates reads this flag. When it is true, the row gets the inactive colour and
     * shows the queued label instead of the update time.
     */
    private var queued = false
    private var topperLayout = root.findViewById<FrameLayout>(R.id.topper_layout)
    private var topperDate = root.findViewById<TextView>(R.id.topper_date)

    private var divider = root.findViewById<View>(R.id.divider_view)
    val layout = root.findViewById<LinearLayout>(R.id.entry_layout)
    private val badge = root.findViewById<ImageView>(R.id.badge_imageView)
    private val headline = root.findViewById<TextView>(R.id.headline_textView)
    private val updatedView = root.findViewById<TextView>(R.id.updated_date)
    private val deletedView = root.findViewById<TextView>(R.id.deletedBy_textView)
    private val queuedView = root.findViewById<TextView>(R.id.queued_display)

    /**
     * A null entry changes nothing, so the row keeps whatever it showed before.
     */
    fun bind(deskLog: DeskLog?) {
        if (deskLog != null) {
            this.deskLog = deskLog
            headline.text = deskLog.headline
            // last_updated must be non-null here, because the !! throws otherwise.
            updatedView.text = DateHelper.getTimeFormat(root.context, deskLog.last_updated!!)
            previousCal = if (deskLog.previousEntryDate != null) {
                val cal = Calendar.getInstance()
                cal.time = deskLog.previousEntryDate!!
                cal
            } else {
                null
            }
            // This order matters: the header is decided first, and then setViewByStates styles the
            // row from the same stored entry.
            setTopperDate()
            setViewByStates()
        }
    }

    // The date header is shown only when this entry starts a new day in the list
    private fun setTopperDate() {
        val cal = Calendar.getInstance()
        cal.time = deskLog!!.last_updated

        if(previousCal != null){
            // The check compares year and day of year, not exact times. For example, two times on
            // the same day but hours apart give false (no header), and the same day of year in
            // different years gives true.
            val showTopper = !(previousCal!!.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                    previousCal!!.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            if (showTopper) {
                // The header text is only rewritten when the header will be visible.
                topperDate.text = DateHelper.getDateWithVerbiage(layout.context, cal, true)
            }
            showTopper(showTopper)
        }else{
            topperDate.text = DateHelper.getDateWithVerbiage(layout.context, cal, true)
            showTopper(true)
        }
    }

    private fun showTopper(show: Boolean) {
        topperLayout.visibility = if (show) View.VISIBLE else View.GONE
        // INVISIBLE would keep the view's space, but GONE removes it, so the row does not reserve
        // room for the hidden header or divider.
        divider.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun setViewByStates() {
        val sContext = layout.context
        val colorGray20 = ContextCompat.getColor(sContext, R.color.Gray_20)
        val colorGray10 = ContextCompat.getColor(sContext, R.color.Gray_10)
        val lato = GlobalUI.getLato(sContext)

        // For an active, non-queued entry, read rows get Gray_40 normal text and no badge, and
        // unread rows get Gray_50 bold text and a badge. INVISIBLE keeps the badge's space, so the
        // headline does not shift between the two cases.
        if (deskLog!!.active && !queued) {
            if (deskLog!!.read) {
                headline.setTextColor(ContextCompat.getColor(sContext, R.color.Gray_40))
                headline.setTypeface(lato, Typeface.NORMAL)
                badge.visibility = View.INVISIBLE
            } else {
                headline.setTextColor(ContextCompat.getColor(sContext, R.color.Gray_50))
                headline.setTypeface(lato, Typeface.BOLD)
                badge.visibility = View.VISIBLE
            }
        } else {
            // Inactive or queued entries always use Gray_20, but the text weight and badge still
            // follow the read flag.
            headline.setTextColor(colorGray20)
            headline.setTypeface(lato, if (deskLog!!.read) Typeface.NORMAL else Typeface.BOLD)
            if (deskLog!!.read) {
                headline.setTypeface(lato, Typeface.NORMAL)
                badge.visibility = View.INVISIBLE
            } else {
                headline.setTypeface(lato, Typeface.BOLD)
                badge.visibility = View.VISIBLE
            }
        }
        // The queued label and the update time take turns in the same spot, and only one is
        // visible at a time.
        if (queued) {
            queuedView.visibility = View.VISIBLE
            updatedView.visibility = View.GONE
        } else {
            queuedView.visibility = View.GONE
            updatedView.visibility = View.VISIBLE
        }
        if (!deskLog!!.active) {
            // The deleted-by text joins the first and last name with a single space inside the
            // HC_DELETED_BY string.
            deletedView.text = sContext.getString(R.string.HC_DELETED_BY, "${deskLog!!.deactivated_by_firstName} ${deskLog!!.deactivated_by_lastName}")
            updatedView.setTextColor(colorGray10)
            deletedView.visibility = View.VISIBLE
            // Deactivated entries tint the badge Gray_10, and active ones tint it Green_20.
            badge.imageTintList = ColorStateList.valueOf(colorGray10)
        } else {
            updatedView.setTextColor(colorGray20)
            deletedView.visibility = View.GONE
            badge.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(sContext, R.color.Green_20))
        }
    }
}
