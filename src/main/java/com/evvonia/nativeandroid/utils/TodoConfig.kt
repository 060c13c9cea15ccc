/*
 * Holds integer codes for the to-do list: request and result codes for the search screens, entity
 * types and task categories. Category values skip 9, 13 and 20, so they are not a dense range and
 * cannot serve directly as array indices.
 */
package com.evvonia.nativeandroid.utils

/**
 * TodoConfig is a solid kotlin Object used to store the to-do list constants.
 */
object TodoConfig {

    /**TO-DO LIST CODE CONFIGURATIONS*/


    const val TODO_SEARCH_RESULT_CODE = 200
    const val TODO_SEARCH_LOCATION_REQUEST_CODE = 201
    const val TODO_SEARCH_ITEM_REQUEST_CODE = 202

    /**
     * Type ids 1 to 4 are a numbering separate from the category ids below, which reuse the values
     * 1 to 4.
     */
    const val TYPE_TODO = 1
    const val TYPE_ACCOUNT = 2
    const val TYPE_CONTRACT = 3
    const val TYPE_DEAL = 4

    const val CATEGORY_TASKS = 1
    const val CATEGORY_REMINDERS = 2
    const val CATEGORY_FOLLOW_UP = 3
    const val CATEGORY_OTHERS = 4
    const val CATEGORY_GENERAL = 5
    const val CATEGORY_REQUEST = 6
    const val CATEGORY_URGENT = 7
    const val CATEGORY_WORK_ORDER = 8
    const val CATEGORY_COMPLAINTS = 10
    const val CATEGORY_SATISFACTION = 11
    const val CATEGORY_CALL_BACK = 12
    const val CATEGORY_SALES_LEAD = 14
    const val CATEGORY_APPOINTMENT = 15
    const val CATEGORY_INQUIRY = 16
    const val CATEGORY_JOINT_CALL = 17
    const val CATEGORY_MAINT_CALL = 18
    const val CATEGORY_EVENT = 19
    const val CATEGORY_SITE_TOUR = 21
    const val CATEGORY_TELEPROSPECT = 22
    const val CATEGORY_EDIT = 23
    const val CATEGORY_RECURRING = 24

}
