/*
 * Holds one calendar entry as a mutable data class, with nullable day bounds and previous entry
 * date, and numeric repeat and type codes defined in its companion.
 */
package com.evvonia.nativeandroid.models

import java.util.Date

data class CalendarEvent(
        var id : Int,
        var name: String,
        var description : String,
        var department_id : Int,
        var allDayEvent : Boolean,
        var eventType : Int,
        var postByName : String,
        var postByImg : String,
        var postDate : Date,
        var startDate : Date,
        var endDate : Date,
        var dayFrom: Date?,
        var dayTo : Date?,
        var repeatId : Int,
        var repeatEndDate : Date,
        var previousEntryDate : Date?

){

    companion object {
        /**
         * Repeat codes run from 1 to 5 without gaps.
         */
        const val REPEAT_NEVER = 1
        const val REPEAT_DAY = 2
        const val REPEAT_WEEK = 3
        const val REPEAT_MONTH = 4
        const val REPEAT_YEAR = 5

        /**
         * Type codes skip 2, 3 and 6, so they do not form a continuous range.
         */
        const val EVENT = 1
        const val HOLIDAY = 4
        const val BIRTHDAY = 5
        const val INSPECTION = 7
        const val VENDOR = 9
        const val OTHER = 8
    }

}
