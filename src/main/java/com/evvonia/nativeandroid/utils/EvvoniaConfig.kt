/*
 * Holds app-wide constants in one Kotlin object: API and web host roots, storage, cache and
 * database names, department ids, support contacts, the quick-action list and the HTML wrapper for
 * legal pages. Most members are const vals fixed at build time. The arrays, STORAGE_DIR_FILE and
 * AVAILABLE_NATIVE_APPS are ordinary vals built once, when the object is first accessed, and they
 * keep those values for the life of the process.
 */
package com.evvonia.nativeandroid.utils

import android.os.Environment

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.QuickAction

import java.io.File

/**
 * EvvoniaConfig is a solid kotlin Object used to store App-wide constants.
 */
object EvvoniaConfig {

    const val CHARSET = "UTF-8"
    const val EVVONIA_MAX_PICTURE_DIMEN = 2000


    /**
     * All three v1 roots end with a slash, so a relative endpoint path can be appended directly;
     * the QV2 web hosts further down do not end with one.
     */
    const val STAGE_QV3 = "https://api-stage.portal.example/v1/"
    const val SANDBOX_QV3 = "https://api-sandbox.portal.example/v1/"
    const val EVVONIA_API_BASE_URL = "https://api.portal.example/v1/"


    /**Base URL of the S3 folder holding the brand icons.*/
    const val EVVONIA_BRAND_BASE_URL = "https://s3.us-east-2.amazonaws.com/example-assets/mobile/brand_icons_named/"
    /**
     * EVVONIA_BRAND_BASE_URL starts with this same root plus a folder path, so a change of host
     * has to be made in both.
     */
    const val EVVONIA_S3_BASE_URL = "https://s3.us-east-2.amazonaws.com/"

    const val USER_KEY = "USER_OBJECT_KEY"

    /**
     * Department ids run from 0 to 10 with no gaps, and DEPARTMENT_ALL holds the highest value.
     */
    const val DEPARTMENT_PRIVATE = 0
    const val DEPARTMENT_MANAGEMENT = 1
    const val DEPARTMENT_ENGINEERING = 2
    const val DEPARTMENT_FRONT_DESK = 3
    const val DEPARTMENT_HOUSEKEEPING = 4
    const val DEPARTMENT_SALES_MARKETING = 5
    const val DEPARTMENT_CORPORATE_MANAGEMENT = 6
    const val DEPARTMENT_CORPORATE_SUPPORT = 7
    const val DEPARTMENT_FOOD_BEVERAGE = 8
    const val DEPARTMENT_REGIONAL_MANAGEMENT = 9
    const val DEPARTMENT_ALL = 10


    const val CIPHER_KEY_NAME = "CIPHER_KEY_PLACEHOLDER"
    const val SESSION_TIMEOUT = 28800000L
    const val REMOTE_CONFIG_EXPIRATION = 3600L

    const val ON_BOARDING_VERSION = 3

    const val EVVONIA_DATABASE = "EVVONIA_ANDROID"
    const val EVVONIA_PLAY_STORE = "https://play.google.com/store/apps/details?id=com.evvonia"
    val PRODUCTION_ENVS = arrayOf("app", "ucweb01", "ucweb02", "ucweb02b", "ucweb03", "ucweb05", "vaweb01", "vaweb03", "vaweb05", "vaweb07", "vaweb08")

    const val defaultCacheDirectory: String = "retroquore"
    /**
     * Resolved once, when EvvoniaConfig is first touched. Building the File does not create the
     * directory on disk.
     */
    val STORAGE_DIR_FILE: File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Evvonia")

    val SUPPORTED_TRANSLATION = intArrayOf(1, 87, 27, 73, 31, 16)
    /**
     * Evaluated during object initialization, so myPrefs has to be ready by then. Toggling
     * devFutureEnabled afterwards leaves this array unchanged until the process restarts. With the
     * flag off the array is empty.
     */
    val AVAILABLE_NATIVE_APPS = if (!myPrefs.devFutureEnabled) intArrayOf() else intArrayOf(24, 25, 26, 37)

    const val appDataBaseVersion = 2

    /**
     * These hosts have no trailing slash, while WEB_LOGIN_URL and WEB_PASSWORD_URL begin with one,
     * so plain concatenation of a host and a path yields a single separator.
     */
    const val PROD_URL_CLEAN = "https://app.portal.example"
    const val STAGE_QV2 = "https://app-stage.portal.example"
    const val SANDBOX_QV2 = "https://app-sandbox.portal.example"
    val vHostTeam = arrayOf("app", "black", "blue", "gold", "orange", "purple")

    const val WEB_LOGIN_URL = "/login_handler.php"
    const val WEB_PASSWORD_URL = "/mobile/login.php?view=forgot-password"
    /**
     * Unlike the two values above, this is a bare query parameter with no leading slash.
     */
    const val WEB_LOGIN_EXIT_URL = "view=login-form"

    const val SUPPORT_PHONE = "+1 (555) 010-0199"
    const val SUPPORT_EMAIL = "support@portal.example"
    /**
     * Same number as SUPPORT_PHONE without country code or formatting; the two must be edited
     * together.
     */
    const val SUPPORT_PHONE_RAW = "5550100199"


    /**
     * Every entry uses the same positional layout. The three To Do entries share 28 and the To Do
     * label and open the same page with different task_type values; the task entry also passes
     * hide_header=true. The barcode entry is the only one with the Boolean set to true, and it
     * uses one string resource for both texts.
     */
    val AVAILABLE_QUICK_ACTIONS = arrayOf(
            QuickAction(R.string.HC_WORK_ORDER, R.string.HC_NEW_WORK_ORDER, R.drawable.ic_menu_workorder, 28, false, "tasks/task_new.php?task_type=workorder", "To Do"),
            QuickAction(R.string.HC_REQUEST, R.string.HC_NEW_REQUEST, R.drawable.ic_menu_requests, 28, false, "tasks/task_new.php?task_type=request", "To Do"),
            QuickAction(R.string.HC_TASK, R.string.HC_NEW_TASK, R.drawable.ic_menu_task, 28, false, "tasks/task_new.php?task_type=task&hide_header=true", "To Do"),
            QuickAction(R.string.HC_COMPLAINT, R.string.HC_NEW_COMPLAINT, R.drawable.ic_menu_complaints, 42, false, "complaints/complaint.php", "Complaints"),
            QuickAction(R.string.HC_DESK_LOG, R.string.HC_NEW_DESK_LOG_ENTRY, R.drawable.ic_menu_log, 37, false, "logs/logentry_new.php", "Desk Logs"),
            QuickAction(R.string.HC_LOST_AND_FOUND_ITEM, R.string.HC_NEW_LOST_AND_FOUND_ITEM, R.drawable.ic_menu_lost_n_found, 38, false, "lostfound/lostfound_new.php", "Lost & Found"),
            QuickAction(R.string.barcodeScanner, R.string.barcodeScanner, R.drawable.ic_menu_barcode, 99, true, "", "Barcode")
    )

    /**
     * Opens html, a style block and body; HTML_LEGAL_FOOTER closes body and html, so legal content
     * goes between the two. The font URL is relative and resolves only against a base URL under
     * which fonts/lato_regular.ttf exists; otherwise the sans-serif fallback applies.
     */
    const val HTML_LEGAL_HEADER: String = "<html> <style type=\"text/css\"> @font-face { font-family: lato; src: url(\"fonts/lato_regular.ttf\"); } body { font-family: 'Lato', sans-serif; -webkit-font-smoothing: antialiased; color: #9B9B9B; padding: 20px; width: 100%; box-sizing: border-box; margin: 0; border: 0; font-size: 100%; } body * { box-sizing: border-box; } h1 { display: none; } h2 { color: #4A4A4A; font-weight: normal; margin: 20px 0 5px 0; line-height: 22px; font-size: 16px; } p { padding: 10px 0; font-size: 13px; line-height: 18px; margin: 0px; } p:last-child { margin-bottom: 60px; } a { color: #5DB407; } strong { font-weight: bold; } ol, ul { margin: 0; padding: 0 0 10px 10px; } ol li, ul li { font-size: 13px; line-height: 22px; margin-left: 15px; } div.scroll-container { overflow: auto; padding: 20px 0; font-size: 13px; } div.scroll-container table { overflow: auto; } table { border-collapse: collapse; border-spacing: 0; font-size: 13px; line-height: 18px; } table tr { border: 1px solid #dfdfdf; } table td, table th { padding: 10px; } table thead th { text-align: left; vertical-align: top; } </style><body>"
    const val HTML_LEGAL_FOOTER: String = "</body></html>"

}
