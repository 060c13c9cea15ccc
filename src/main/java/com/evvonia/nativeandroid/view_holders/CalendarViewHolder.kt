/*
 * Fills one calendar list row with an event's name, a department label picked from a fixed set of
 * ids, a time range or all-day text, an icon chosen by event type, and a date header. The
 * companion `create` inflates the row and wraps it, and `bind` then fills it for each event.
 * `showCalendar` must store the event before the `updatedDate` getter and `setTopperDate` read it.
 * Whether the header shows depends on the previous entry's date, which the event model itself
 * carries. Each bind overwrites both stored fields.
 */
package com.evvonia.nativeandroid.view_holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.CalendarEvent
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import java.util.Calendar
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.YEAR

class CalendarViewHolder(root: LinearLayout) : RecyclerView.ViewHolder(root) {

    val layout: LinearLayout
    private val topperLayout: FrameLayout
    private val topperDateView: TextView
    private val divider: View
    private val icon: ImageView
    private val eventName: TextView
    private val department: TextView
    private val eventDate: TextView

    /**
     * Set by `showCalendar`. Reading `updatedDate` or calling `setTopperDate` before any non-null
     * bind throws UninitializedPropertyAccessException.
     */
    private lateinit var mCalendarEvent: CalendarEvent
    /**
     * Holds the date of the row before this one, or null when the model gives none (for example,
     * the first row). It is reassigned on every bind so a reused holder never compares against a
     * stale date.
     */
    private var previousDate: Calendar? = null

    init {
        layout = root.findViewById(R.id.entry_layout)
        topperLayout = root.findViewById(R.id.topper_layout)
        topperDateView = root.findViewById(R.id.topper_date)
        divider = root.findViewById(R.id.divider_view)
        eventName = root.findViewById(R.id.eventName_textView)
        department = root.findViewById(R.id.department_textView)
        icon = root.findViewById(R.id.icon_imageView)
        eventDate = root.findViewById(R.id.event_date)
    }

    /**
     * A null event returns without touching any view, so the row keeps whatever the last bound
     * event put there.
     */
    fun bind(calendarEvent: CalendarEvent?) {
        if (calendarEvent != null) {
            showCalendar(calendarEvent)
        }
    }

    private fun showCalendar(calendarEvent: CalendarEvent) {
        // Must come first, because the `updatedDate` getter used below and `setTopperDate` both
        // read this field rather than the parameter.
        mCalendarEvent = calendarEvent

        eventName.text = calendarEvent.name
        // Any `department_id` that matches none of the listed constants falls through to the
        // all-departments label.
        department.text = layout.context.getString(
            when (calendarEvent.department_id) {
                EvvoniaConfig.DEPARTMENT_PRIVATE -> R.string.HC_PRIVATE_EVENT
                EvvoniaConfig.DEPARTMENT_MANAGEMENT -> R.string.DEPARTMENT_Management
                EvvoniaConfig.DEPARTMENT_ENGINEERING -> R.string.DEPARTMENT_Engineering
                EvvoniaConfig.DEPARTMENT_FRONT_DESK -> R.string.DEPARTMENT_Front_Desk
                EvvoniaConfig.DEPARTMENT_HOUSEKEEPING -> R.string.DEPARTMENT_Housekeeping
                EvvoniaConfig.DEPARTMENT_SALES_MARKETING -> R.string.DEPARTMENT_Sales_Marketing
                EvvoniaConfig.DEPARTMENT_CORPORATE_MANAGEMENT -> R.string.DEPARTMENT_Corporate_Management
                EvvoniaConfig.DEPARTMENT_CORPORATE_SUPPORT -> R.string.DEPARTMENT_Corporate_Support
                EvvoniaConfig.DEPARTMENT_FOOD_BEVERAGE -> R.string.DEPARTMENT_Food_Beverage
                EvvoniaConfig.DEPARTMENT_REGIONAL_MANAGEMENT -> R.string.DEPARTMENT_Regional_Management
                else -> R.string.HC_ALL_DEPARTMENTS
            }
        )
        eventDate.text = updatedDate

        // Wrapped in a Calendar so `setTopperDate` can compare year and day-of-year fields instead
        // of raw timestamps.
        previousDate =
            if (calendarEvent.previousEntryDate != null) Calendar.getInstance().apply { time = calendarEvent.previousEntryDate!! } else null

        // Event types outside the five listed constants get the generic event icon.
        icon.setImageResource(
            when (calendarEvent.eventType) {
                CalendarEvent.HOLIDAY -> R.drawable.ic_holiday
                CalendarEvent.BIRTHDAY -> R.drawable.ic_birthday
                CalendarEvent.INSPECTION -> R.drawable.ic_inspection
                CalendarEvent.OTHER -> R.drawable.ic_other
                CalendarEvent.VENDOR -> R.drawable.ic_vendor
                else -> R.drawable.ic_event
            }
        )

        // Runs last, after `previousDate` is set, because it compares against that field.
        setTopperDate()
    }

    // The date header is shown only when this entry falls on a different day than the previous one.
    private fun setTopperDate() {
        val cal = Calendar.getInstance().apply { time = mCalendarEvent.dayFrom }
        if (previousDate != null) {
            // Year is checked before day-of-year so that equal day numbers in different years do
            // not match. For example, day 40 of 2023 and day 40 of 2024 give false. Both calendars
            // use the default time zone.
            val isSameDay: Boolean = if (previousDate!!.get(YEAR) == cal.get(YEAR)) {
                previousDate!!.get(DAY_OF_YEAR) == cal.get(DAY_OF_YEAR)
            } else false

            // When the day is the same, the old header text is left as is, but `showTopper(false)`
            // hides it anyway.
            if (!isSameDay)
                topperDateView.text = DateHelper.getDateWithVerbiage(layout.context, cal, false)

            showTopper(!isSameDay)
        } else {
            topperDateView.text = DateHelper.getDateWithVerbiage(layout.context, cal, false)
            showTopper(true)
        }
    }

    /**
     * Header and divider are exclusive: a row that opens a new day shows the header and hides the
     * divider, and any other row shows only the divider.
     */
    private fun showTopper(show: Boolean) {
        topperLayout.visibility = if (show) View.VISIBLE else View.GONE
        divider.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * All-day events show a fixed string. Otherwise both `dayFrom` and `dayTo` must be non-null,
     * or the `!!` throws NullPointerException during bind.
     */
    private val updatedDate: String
        get() = if (mCalendarEvent.allDayEvent)
            layout.context.getString(R.string.HC_ALL_DAY) else
            DateHelper.getDateRangeFormat(
                layout.context, mCalendarEvent.dayFrom!!,
                mCalendarEvent.dayTo!!,
                true
            )

    companion object {

        // Inflates with attachToRoot false because RecyclerView attaches the item view itself. The
        // cast throws ClassCastException if the layout's root is not a LinearLayout.
        fun create(parent: ViewGroup): CalendarViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_calendar, parent, false)
            return CalendarViewHolder(view as LinearLayout)
        }
    }
}
