/*
 * Models a to-do item and turns its stored UTC creation timestamp into a local time-of-day string.
 */
package com.evvonia.nativeandroid.models

import android.content.Context
import android.text.format.DateFormat
import com.evvonia.nativeandroid.utils.GlobalFunctions
import java.text.SimpleDateFormat
import java.util.TimeZone

open class ToDo(
    open val id: Int,
    open val category: Int,
    open val title: String,
    open val description: String,
    open val createdDate: String,
    open val icon1_url: String,
    open val icon2_url: String
) {
    fun getFormattedTime(context: Context): String{
        val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", GlobalFunctions.locale)
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")
        // createdDate must start with "yyyy-MM-dd HH:mm:ss" text in UTC; unparseable input throws
        // ParseException.
        val utcDate = utcFormat.parse(createdDate)
        // Only the time is shown, in the device zone and 12/24-hour setting, so 14:30:00 UTC shows
        // as 16:30 at UTC+2.
        return DateFormat.getTimeFormat(context).format(utcDate)
    }
}
