package com.evvonia.nativeandroid.api

/**
 * Tags are grouped by hundreds: 1xx POST, 2xx GET, 3xx PUT, 4xx DELETE. Each value must stay
 * unique, since the deserializer gives ApiDataHandler only this number and the raw JSON to pick
 * the handling.
 */
object EvvoniaApiTags {

    /*******************************************************************************************************
     * API registrations
     * Each Retrofit api has a distinct tag assigned, used to pick how its response is handled.
     ******************************************************************************************************/

    // POST
    const val POST_LOGIN_GATEWAY = 100
    const val POST_AUTHENTICATE = 101
    const val POST_PREFERENCE = 102
    const val POST_CREATE_DEVICE = 103
    const val POST_ACCEPT_AGREEMENT = 104
    const val POST_ON_BOARDING = 105
    const val POST_DESK_LOG_ENTRY = 106
    const val POST_DESK_LOG_READ = 107
    const val POST_DESK_LOG_REPLY = 108

    // GET
    const val GET_PROFILE = 200
    const val GET_TODO_LIST = 201
    const val GET_PRIVACY_NOTICE = 202
    const val GET_DESK_LOGS = 203
    const val GET_DESK_LOG_ENTRY = 204
    const val GET_CALENDAR_LIST = 205
    const val GET_CALENDAR_ENTRY = 206
    const val GET_NEWS_LIST = 207
    const val GET_NEWS_ENTRY = 208
    const val GET_DIRECTORY_EMPLOYEES = 209
    const val GET_DIRECTORY_PROPERTY = 210
    const val GET_DIRECTORY_VENDORS = 211
    const val GET_DIRECTORY_EMPLOYEE_ENTRY = 212
    const val GET_DIRECTORY_PROPERTY_ENTRY = 213
    const val GET_DIRECTORY_VENDOR_ENTRY = 214
    /**
     * A new GET tag takes 216 or above but stays below 300, so it doesn't reach the PUT range.
     */
    const val GET_ANDROID_VERSIONS = 215

    // DELETE
    const val DELETE_DEVICE = 400
    const val LOGOUT_DEVICE = 401

    // PUT
    const val PUT_USER = 300
    const val PUT_PROPERTY = 301
    const val PUT_LANGUAGE = 302
    const val PUT_PROFILE_IMAGE = 303

    // user preferences
    const val PREF_ID_ON_DUTY = 1
    /**
     * These ids, the on-duty values and the agreement id are separate numbering schemes, not api
     * tags, and their small values overlap.
     */
    const val PREF_ID_BOOKMARK = 2

    // on-duty user preferences
    const val ON_DUTY_PREF_UNSET = 0
    /**
     * 0 means no on-duty choice has been stored yet.
     */
    const val ON_DUTY_PREF_AUTO = 1     // automatically available on duty card
    const val ON_DUTY_PREF_ASK = 2      // ask every session
    const val ON_DUTY_PREF_NEVER = 3    // never available on duty card

    // Terms\Agreements
    const val LEGAL_PRIVACY_NOTICE = 1  // agreement id

}
