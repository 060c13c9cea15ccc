/*
 * Formats dates and times into display strings, API strings and file-name stamps, and parses API
 * date strings back into Date objects. The display formatters print the year only when a date
 * falls outside the current year. getDateRangeFormat and getDateWithVerbiage build on the smaller
 * formatters. Each call makes its own SimpleDateFormat with GlobalFunctions.locale, so calls share
 * no formatter state.
 */
package com.evvonia.nativeandroid.utils

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import com.evvonia.nativeandroid.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateHelper {

    const val TODAY: Int = 0
    const val TOMORROW: Int = 1
    const val YESTERDAY: Int = 2
    const val OTHER: Int = 3

    fun getDateRangeFormat(context: Context, start: Date, end: Date, simple: Boolean): String {
        var dateRangeFormat: String
        val startCalendar = Calendar.getInstance()
        startCalendar.time = start

        val endCalendar = Calendar.getInstance()
        endCalendar.time = end

        val todayCal = Calendar.getInstance()
        val thisYear = todayCal[Calendar.YEAR]
        val startIsThisYear = startCalendar[Calendar.YEAR] == thisYear
        val endIsThisYear = endCalendar[Calendar.YEAR] == thisYear

        // DAY_OF_YEAR repeats every year, so the years must also match for two dates to count as
        // the same day.
        val sameDay = startCalendar[Calendar.DAY_OF_YEAR] == endCalendar[Calendar.DAY_OF_YEAR] && startCalendar[Calendar.YEAR] == endCalendar[Calendar.YEAR]
        // Only an exactly equal instant counts, so two times a minute apart on one day still
        // produce a range.
        val sameTime = sameDay && startCalendar.timeInMillis == endCalendar.timeInMillis

        // In simple mode the date is dropped and only times are shown; otherwise the year appears
        // only when the start is not in the current year.
        val startDateStr =
                if (simple) ""
                else SimpleDateFormat(if (startIsThisYear) "EEEE, MMM dd" else "EEEE, MMM dd, yyyy", GlobalFunctions.locale)
                        .format(start)

        val dateAndTimeDelim = if (simple) "" else ", "

        val startDateAndTime = startDateStr + dateAndTimeDelim + getTimeFormat(context, start)

        var endDateAndTime = ""
        var addRange = true

        // Example, not simple: 10:00 to 11:30 on one day gives the start as weekday, month and day
        // plus "10:00am", and the end as just "11:30am", joined by HC_DATE_TO_DATE. Equal instants
        // give the start alone.
        if (sameTime) {
            addRange = false

        } else if (simple || sameDay) {
            endDateAndTime = getTimeFormat(context, end)

        } else {
            val endDateStr = SimpleDateFormat(if (endIsThisYear) "EEEE, MMM dd" else "EEEE, MMM dd, yyyy", GlobalFunctions.locale)
                    .format(end)

            endDateAndTime = endDateStr + dateAndTimeDelim + getTimeFormat(context, end)
        }

        if (addRange) {
            dateRangeFormat = context.getString(R.string.HC_DATE_TO_DATE, startDateAndTime, endDateAndTime)
        } else {
            dateRangeFormat = startDateAndTime
        }

        return dateRangeFormat
    }

    fun getSimpleDateWithWeekdayYear(cal: Calendar): String {
        // withYear is true when the calendar is in the current year, and then the pattern without
        // a year is chosen.
        val withYear = Calendar.getInstance()[Calendar.YEAR] == cal[Calendar.YEAR]
        return SimpleDateFormat(if (withYear) "EEEE, MMM dd" else "EEEE, MMM dd, yyyy", GlobalFunctions.locale).format(cal.time)
    }

    fun getSimpleDate(cal: Calendar): String {
        return SimpleDateFormat("MMM dd", GlobalFunctions.locale).format(cal.time)
    }

    fun getSimpleDateWithYear(cal: Calendar): String {
        val withYear = Calendar.getInstance()[Calendar.YEAR] == cal[Calendar.YEAR]
        return SimpleDateFormat(if (withYear) "MMM dd" else "MMM dd, yyyy", GlobalFunctions.locale).format(cal.time)
    }

    // Decide what the shown day should read (today, yesterday, tomorrow x,Mon D)
    // This will give a more user friendly version of dates.
    fun getDateWithVerbiage(context: Context, itemCal: Calendar, showYear: Boolean): String {
        var title = ""
        val tomorrowCal = Calendar.getInstance()
        tomorrowCal.add(Calendar.DAY_OF_MONTH, 1)

        val yesterdayCal = Calendar.getInstance()
        yesterdayCal.add(Calendar.DAY_OF_MONTH, -1)

        var toShowDate: Int = OTHER
        // Tomorrow and yesterday compare both year and day of year, and add() rolls across year
        // ends. So the last day of a year still matches yesterday when seen on the first day of
        // the next year.
        if (DateUtils.isToday(itemCal.time.time)) {
            toShowDate = TODAY
        } else if (itemCal.get(Calendar.YEAR) == tomorrowCal.get(Calendar.YEAR) && itemCal.get(Calendar.DAY_OF_YEAR) == tomorrowCal.get(Calendar.DAY_OF_YEAR)) {
            toShowDate = TOMORROW
        } else if (itemCal.get(Calendar.YEAR) == yesterdayCal.get(Calendar.YEAR) && itemCal.get(Calendar.DAY_OF_YEAR) == yesterdayCal.get(Calendar.DAY_OF_YEAR)) {
            toShowDate = YESTERDAY
        }

        when (toShowDate) {
            TODAY -> title = context.getString(R.string.HC_TODAY)
            TOMORROW -> title = context.getString(R.string.HC_TOMORROW)
            YESTERDAY -> title = context.getString(R.string.HC_YESTERDAY)
            // Any other day falls back to month and day, adding the year only when showYear is set
            // and the date is outside the current year.
            OTHER -> title = if (showYear) getSimpleDateWithYear(itemCal) else getSimpleDate(itemCal)
        }

        return title
    }

    fun getTimeFormat(context: Context, date: Date): String {
        // Follows the device's 12 or 24 hour setting; lowercasing and stripping spaces turns
        // "10:00 AM" into "10:00am".
        return DateFormat.getTimeFormat(context).format(date).toLowerCase(GlobalFunctions.locale).replace(" ", "")
    }

    fun getDateTimeFormat(context: Context, cal: Calendar): String {
        return "${getSimpleDateWithYear(cal)} - ${getTimeFormat(context, cal.time)}"
    }

    @Throws(ParseException::class)
    fun getDateFromDateString(dateString: String): Date {
        val format = SimpleDateFormat("yyyy-MM-dd", GlobalFunctions.locale)
        // Parses in the device's default time zone and throws ParseException when the start of the
        // text does not match the pattern.
        return format.parse(dateString)
    }

    @Throws(ParseException::class)
    fun getDateFromDateTimeString(dateTimeString: String): Date {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:s", GlobalFunctions.locale)
        return format.parse(dateTimeString)
    }

    fun getFileNameDate(): String {
        var format = SimpleDateFormat("yyyyMMdd_HHmmss", GlobalFunctions.locale)
        // Uses the current time in the default zone, so the name is all digits apart from one
        // underscore and sorts by time.
        return format.format(Date())
    }

    fun getDateStringFromDateForApi(cal: Calendar): String {
        val format = SimpleDateFormat("yyyy-MM-dd", GlobalFunctions.locale)
        // Formatting in the calendar's own zone keeps the printed fields equal to the calendar's
        // fields instead of shifting them to the device zone.
        format.timeZone = cal.timeZone
        return format.format(cal.time)
    }

    fun getDateTimeStringFromDateForApi(cal: Calendar): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", GlobalFunctions.locale)
        format.timeZone = cal.timeZone
        return format.format(cal.time)
    }

    fun getMonthYearFromDateByTimeZoneForDisplay(cal: Calendar): String {
        val format = SimpleDateFormat("MMM yyyy", GlobalFunctions.locale)
        format.timeZone = cal.timeZone
        return format.format(cal.time)
    }
}
