/*
 * Mutable, open entry record compared by identity because it is not a data class; only
 * deactivated_by and previousEntryCal may be null.
 */
package com.evvonia.nativeandroid.models

import java.util.Calendar
import java.util.Date

open class EvvoniaEntry(
    var id: Int,
    var headline: String,
    var body: String,
    var post_by: Int,
    var post_date: Date,
    var start_date: Date,
    var last_updated: Date,
    var deactivated_by: Int?,
    var previousEntryCal: Calendar?
)
