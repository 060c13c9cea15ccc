package com.evvonia.nativeandroid.utils

/**
 * Request codes must be distinct within an activity, because onActivityResult tells results apart
 * only by code.
 */
object IntentKeys {
    // Constants
    const val NEW_INTENT_SHORTCUT_TASK = 300
    /**
     * The 300-series values travel as SHORTCUT_INTENT extras, and absent extras read as 0, so none
     * of them may be 0.
     */
    const val NEW_INTENT_LOG_ENTRY = 301
    const val NEW_INTENT_PROFILE_UPLOAD = 302
    const val NEW_INTENT_LOG_CREATED = 303

    // App Selection Result
    const val APP_SELECTION_REQUEST_CODE = 101

    // Hotel Change Result
    const val CHANGE_HOTEL_REQUEST_CODE = 102

    // WebView file input result
    const val WEB_VIEW_INPUT_FILE_REQUEST_CODE = 100

    // Camera App Result
    const val CAMERA_APP_REQUEST_CODE = 201

    // Barcode App Result
    const val BARCODE_APP_REQUEST_CODE = 202

    // Fingerprint Callback
    const val FINGERPRINT_REQUEST_CODE = 103

    // Language Change Result
    const val CHANGE_LANGUAGE_REQUEST_CODE = 104

    // Phone Country Change Result
    const val PHONE_COUNTRY_CHANGE_REQUEST_CODE = 105

    const val QUICK_ACTION_VIEW_REQUEST_CODE = 106

    const val CHANGE_PROFILE_IMAGE_REQUEST_CODE = 107

    const val OPEN_PHOTO_GALLERY_REQUEST_CODE = 108

    const val OPEN_NATIVE_CAMERA_REQUEST_CODE = 109

    const val LOG_UPDATED_REQUEST_CODE = 110

    const val NEW_COMMENT_CODE = 111

    const val CAMERA_STORAGE_REQUEST_CODE = 200

    // Intent Key Variables
    const val INTENT_CASE = "INTENT_CASE"

    const val ACTIVITY_CALLER = "ACTIVITY_CALLER"

    const val DEVICE_TYPE = "DEVICE_TYPE"
}
