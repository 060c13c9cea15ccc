package com.evvonia.nativeandroid.utils

import android.content.Context
import android.content.SharedPreferences

class MyPreferences(context: Context) {
    //Preference Repositories

    /**
     * SharedPreferences instance for Device preferences
     */
    val devicePreferences: SharedPreferences = context.getSharedPreferences(KEY_DEVICE_PREF, Context.MODE_PRIVATE)

    /**
     * SharedPreferences instance for Developer options
     */
    val devPreferences: SharedPreferences = context.getSharedPreferences(KEY_DEV_PREF, Context.MODE_PRIVATE)

    /**
     * SharedPreferences instance for Firebase constants
     */
    val fbPreferences: SharedPreferences = context.getSharedPreferences(KEY_FIREBASE_PREF, Context.MODE_PRIVATE)

    /**
     * Whether to prompt the user to turn on the
     * DUTY_STATUS_BUTTON_VISIBILITY feature on the landing screen
     */
    var dutyStatus: Boolean
        get() = devicePreferences.getBoolean(DEVICE_DUTY_STATUS, false)
        set(value) = devicePreferences.edit().putBoolean(DEVICE_DUTY_STATUS, value).apply()
    /**
     * Whether the device is set to personal ownership
     */
    var deviceIsPersonal: Boolean
        get() = devicePreferences.getBoolean(DEVICE_IS_PERSONAL, false)
        set(value) = devicePreferences.edit().putBoolean(DEVICE_IS_PERSONAL, value).apply()

    /**
     * Whether device ownership information has been set
     */
    var deviceOwnershipSet: Boolean
        get() = devicePreferences.getBoolean(DEVICE_OWNERSHIP_SET_SP_KEY, false)
        set(value) = devicePreferences.edit().putBoolean(DEVICE_OWNERSHIP_SET_SP_KEY, value).apply()
    /**
     * Display name of the device
     */
    var deviceDisplayName: String
        get() = devicePreferences.getString(DEVICE_DISPLAY_NAME_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(DEVICE_DISPLAY_NAME_SP_KEY, value).apply()
    /**
     * The ID of the device on the platform
     */
    var deviceId: Int
        get() = devicePreferences.getInt(DEVICE_ID_SP_KEY, 0)
        set(value) = devicePreferences.edit().putInt(DEVICE_ID_SP_KEY, value).apply()
    /**
     * Firebase Instance Token
     */
    var firebaseToken: String
        get() = devicePreferences.getString(DEVICE_FIREBASE_TOKEN_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(DEVICE_FIREBASE_TOKEN_SP_KEY, value).apply()

    /**
     * Unique Android Device ID
     */
    var deviceUDID: String
        get() = devicePreferences.getString(DEVICE_UDID_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(DEVICE_UDID_SP_KEY, value).apply()

    /**
     * The number of times a user has logged in on this device
     */
    var loginCount: Int
        get() = devicePreferences.getInt(DEVICE_LOGIN_COUNT, 0)
        set(value) = devicePreferences.edit().putInt(DEVICE_LOGIN_COUNT, value).apply()

    /**
     * Last username attempted to login
     */
    var lastUser: String
        get() = devicePreferences.getString(DEVICE_LAST_ATTEMPTED_USER_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(DEVICE_LAST_ATTEMPTED_USER_SP_KEY, value).apply()

    /**
     * Store the original device locale
     */
    var originalLocale: String
        get() = devicePreferences.getString(DEVICE_ORIGINAL_LOCALE_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(DEVICE_ORIGINAL_LOCALE_SP_KEY, value).apply()

    /**
     * Store version code of the database
     */
    var databaseVersion: Int
        get() = devicePreferences.getInt(DEVICE_CURRENT_DATABASE_VERSION, 0)
        set(value) = devicePreferences.edit().putInt(DEVICE_CURRENT_DATABASE_VERSION, value).apply()

    /**
     * Stores the version code of the APK.
     * Falls back to reading an Int if the stored value is not a Long.
     */
    var versionCode: Long
        get() = try {
            // SharedPreferences fixes a value's type when it is written, and getLong on a key
            // holding an Int throws ClassCastException rather than converting. The catch lets a
            // key written as an Int still be read. The setter below always writes a Long, so after
            // the first assignment only this branch runs. The default of 1, not 0, is returned
            // when the key is absent.
            devicePreferences.getLong(DEVICE_CURRENT_VERSION_CODE, 1)
        } catch (e: Exception) {
            // This widens a stored Int to a Long, so a stored 42 comes back as 42L. If the key
            // holds some other type, such as a String, getInt throws as well. That exception is
            // not caught and leaves the getter.
            devicePreferences.getInt(DEVICE_CURRENT_VERSION_CODE, 1).toLong()
        }
        set(value) = devicePreferences.edit().putLong(DEVICE_CURRENT_VERSION_CODE, value).apply()

    /**
     * Store the current app language
     */
    var currentLanguage: String
        get() = devicePreferences.getString(DEVICE_CURRENT_LANGUAGE, "")!!
        set(value) = devicePreferences.edit().putString(DEVICE_CURRENT_LANGUAGE, value).apply()

    /**
     * Store Push Notification Display Index, starting from one
     */
    var pushNotificationIndex: Int
        get() = devicePreferences.getInt(DEVICE_PUSH_NOTIFICATION_INDEX, 1)
        set(value) = devicePreferences.edit().putInt(DEVICE_PUSH_NOTIFICATION_INDEX, value).apply()

    /**
     * Boolean value of if the user has an active and authenticated session
     */
    var userAuthenticated: Boolean
        get() = devicePreferences.getBoolean(USER_AUTHENTICATED_SP_KEY, false)
        set(value) = devicePreferences.edit().putBoolean(USER_AUTHENTICATED_SP_KEY, value).apply()

    /**
     * Last authenticated user name
     */
    var userAuthUsername: String
        get() = devicePreferences.getString(USER_AUTH_USERNAME_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(USER_AUTH_USERNAME_SP_KEY, value).apply()

    /**
     * Current Auth token
     */
    var userAuthToken: String
        get() = devicePreferences.getString(USER_AUTH_TOKEN_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(USER_AUTH_TOKEN_SP_KEY, value).apply()

    /**
     * Time when the current user logged in
     */
    var userLoginTime: Long
        get() = devicePreferences.getLong(USER_LOGIN_TIME_SP_KEY, 0L)
        set(value) = devicePreferences.edit().putLong(USER_LOGIN_TIME_SP_KEY, value).apply()

    /**
     * User session timeout (TTL)
     */
    var userTTL: Long
        get() = devicePreferences.getLong(USER_SESSION_TTL_SP_KEY, 0L)
        set(value) = devicePreferences.edit().putLong(USER_SESSION_TTL_SP_KEY, value).apply()

    /**
     * ID of the user's selected app
     */
    var userSelectedApp: Int
        get() = devicePreferences.getInt(USER_SELECTED_APP_SP_KEY, 28)
        set(value) = devicePreferences.edit().putInt(USER_SELECTED_APP_SP_KEY, value).apply()

    /**
     * Boolean value of if the user prefers to user biometrics for authentication
     */
    var fingerprintEnabled: Boolean
        get() = devicePreferences.getBoolean(FINGERPRINT_ENABLED_SP_KEY, false)
        set(value) = devicePreferences.edit().putBoolean(FINGERPRINT_ENABLED_SP_KEY, value).apply()


    /**
     * Stored username for biometric use.
     */
    var fingerprintUsername: String
        get() = devicePreferences.getString(FINGERPRINT_USERNAME_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(FINGERPRINT_USERNAME_SP_KEY, value).apply()

    /**
     * Stored biometric token used to authenticate a user
     * that turned on biometrics.
     */
    var fingerprintToken: String
        get() = devicePreferences.getString(FINGERPRINT_HASH_TOKEN_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(FINGERPRINT_HASH_TOKEN_SP_KEY, value).apply()


    /**
     * Stored biometric userId used when login occurs via biometrics.
     */
    var fingerprintId: String
        get() = devicePreferences.getString(FINGERPRINT_USER_ID_SP_KEY, "")!!
        set(value) = devicePreferences.edit().putString(FINGERPRINT_USER_ID_SP_KEY, value).apply()



    /**
     * Store config version of remote config file
     */
    var remoteConfigVersion: Long
        get() = devicePreferences.getLong(REMOTE_CONFIG_VERSION, 0L)
        set(value) = devicePreferences.edit().putLong(REMOTE_CONFIG_VERSION, value).apply()

    /**
     * Store login version of remote config file
     */
    var remoteLoginVersion: Long
        get() = devicePreferences.getLong(REMOTE_LOGIN_VERSION, 0L)
        set(value) = devicePreferences.edit().putLong(REMOTE_LOGIN_VERSION, value).apply()

    /**
     * Store landing version of remote config file
     */
    var remoteLandingVersion: Long
        get() = devicePreferences.getLong(REMOTE_LANDING_VERSION, 0L)
        set(value) = devicePreferences.edit().putLong(REMOTE_LANDING_VERSION, value).apply()



    /**
     * Store the update config string
     */
    var updateConfig: String
        get() = devicePreferences.getString(DEVICE_UPDATE_CONFIG, "")!!
        set(value) = devicePreferences.edit().putString(DEVICE_UPDATE_CONFIG, value).apply()

    // Begin the Dev Preferences for enabling developer options


    /**
     * Store the boolean that defines if the developer mode is enabled
     */
    var devEnabled: Boolean
        get() = devPreferences.getBoolean(DEV_BOOLEAN, false)
        set(value) = devPreferences.edit().putBoolean(DEV_BOOLEAN, value).apply()

    /**
     * Store the boolean that defines if the developer is going to be able to see
     * un-shipped features
     */
    var devFutureEnabled: Boolean
        get() = devPreferences.getBoolean(DEV_FUTURE_BOOLEAN, false)
        set(value) = devPreferences.edit().putBoolean(DEV_FUTURE_BOOLEAN, value).apply()


    /**
     * Store the string where the app will point to with REST API calls
     */
    var apiEndPoint: String
        get() = devPreferences.getString(DEV_API_URL, "https://api.example/v1/")!!
        set(value) = devPreferences.edit().putString(DEV_API_URL, value).apply()

    /**
     * Store the string of the environment URL
     */
    var envEndPoint: String
        get() = devPreferences.getString(DEV_ENVIRONMENT_URL, "https://app.example")!!
        set(value) = devPreferences.edit().putString(DEV_ENVIRONMENT_URL, value).apply()

    /**
     * Store the string to indicate which Firestore DB to point to
     */
    var fireStoreDB: String
        get() = devPreferences.getString(DEV_FIRESTORE_DB, "Production")!!
        set(value) = devPreferences.edit().putString(DEV_FIRESTORE_DB, value).apply()

    /**
     * Store the override to change the session timeout value
     */
    var devSessionTimeout: Long
        get() = devPreferences.getLong(DEV_SESSION_TIMEOUT_LONG, EvvoniaConfig.SESSION_TIMEOUT)
        set(value) = devPreferences.edit().putLong(DEV_SESSION_TIMEOUT_LONG, value).apply()

    /**
     * Store the override to show the password in plain text on login screen
     */
    var devShowPassword: Boolean
        get() = devPreferences.getBoolean(DEV_SHOW_PASSWORD_BOOLEAN_SP_KEY, false)
        set(value) = devPreferences.edit().putBoolean(DEV_SHOW_PASSWORD_BOOLEAN_SP_KEY, value).apply()

    /**
     * Store the override to show onboarding to users that have logged in before.
     */
    var devShowOnBoarding: Boolean
        get() = devPreferences.getBoolean(DEV_SHOW_ON_BOARDING_SP_KEY, false)
        set(value) = devPreferences.edit().putBoolean(DEV_SHOW_ON_BOARDING_SP_KEY, value).apply()

    /**
     * Store the override to show the Mini-Display top bar
     */
    var devShowMiniDisplay: Boolean
        get() = devPreferences.getBoolean(DEV_SHOW_MINI_DISPLAY_SP_KEY, true)
        set(value) = devPreferences.edit().putBoolean(DEV_SHOW_MINI_DISPLAY_SP_KEY, value).apply()

    /**
     * Store the set of queued deskLogs
     */
    var queuedDeskLogs: Set<String>
        get() =  fbPreferences.getStringSet(FB_QUEUED_DESKLOGS, mutableSetOf())!!
        set(value) = fbPreferences.edit().putStringSet(FB_QUEUED_DESKLOGS, value).apply()


    /**
     * These strings are the on-disk keys and file names, so the quoted value matters, not the
     * constant's name. DEVICE_DISPLAY_NAME_SP_KEY, for example, is stored under
     * "DEVICE_DISPLAY_NAME". Changing any value by a single character, whitespace included, leaves
     * data saved under the old key unreadable and drops back to the getter's default. Two keys in
     * the same file must never share a string, or two properties would overwrite each other. Each
     * key must also keep one type, because reading it as a different type throws.
     */
    companion object {


        // SharedPreference Keys
        // Firebase Preference Category
        const val KEY_FIREBASE_PREF = "KEY_FIREBASE_PREF"
        // Dev Preference Category
        const val KEY_DEV_PREF = "KEY_DEV_PREF"
        // Device Preference Category
        const val KEY_DEVICE_PREF = "KEY_DEVICE_PREF"




        // Boolean toggle, whether to prompt the user to turn on the DUTY_STATUS_BUTTON_VISIBILITY
        const val DEVICE_DUTY_STATUS = "DEVICE_DUTY_STATUS"

        // Boolean represents if the device is personal
        const val DEVICE_IS_PERSONAL = "DEVICE_IS_PERSONAL"

        // Boolean represents if device ownership has been set
        const val DEVICE_OWNERSHIP_SET_SP_KEY = "DEVICE_OWNERSHIP_SET_SP_KEY"

        /**
         * The SharedPreference key for storing and retrieve the device display name
         */
        const val DEVICE_DISPLAY_NAME_SP_KEY = "DEVICE_DISPLAY_NAME"

        /**
         * The SharedPreference key for storing and retrieve the device id.
         */
        const val DEVICE_ID_SP_KEY = "DEVICE_ID"

        /**
         * The SharedPreference key for storing and retrieve the device FCM token.
         */
        const val DEVICE_FIREBASE_TOKEN_SP_KEY = "DEVICE_FIREBASE_TOKEN_SP_KEY"

        /**
         * The SharedPreference key for storing Android Unique Identifier
         */
        const val DEVICE_UDID_SP_KEY = "DEVICE_UDID_SP_KEY"

        /**
         * The SharedPreference key for storing count for number of times a user has logged in before
         */
        const val DEVICE_LOGIN_COUNT = "DEVICE_LOGIN_COUNT"
        /**
         * The SharedPreference key for storing the last user name that attempted login
         */
        const val DEVICE_LAST_ATTEMPTED_USER_SP_KEY = "DEVICE_LAST_ATTEMPTED_USER_SP_KEY"
        /**
         * The SharedPreference key for storing the original device locale
         */
        const val DEVICE_ORIGINAL_LOCALE_SP_KEY = "DEVICE_ORIGINAL_LOCALE_SP_KEY"
        /**
         * The SharedPreference key for storing the current database version code
         */
        const val DEVICE_CURRENT_DATABASE_VERSION = "DEVICE_CURRENT_DATABASE_VERSION"


        /**
         * The SharedPreference key for storing the current APK version code
         */
        const val DEVICE_CURRENT_VERSION_CODE = "DEVICE_CURRENT_VERSION_CODE"

        /**
         * The SharedPreference key for storing the app language
         */
        const val DEVICE_CURRENT_LANGUAGE = "DEVICE_CURRENT_LANGUAGE"

        /**
         * The SharedPreference key for storing the Push Notification Display index
         */
        const val DEVICE_PUSH_NOTIFICATION_INDEX = "DEVICE_PUSH_NOTIFICATION_INDEX"

        /**
         * The SharedPreference key for storing and retrieve the user authentication state.
         */
        const val USER_AUTHENTICATED_SP_KEY = "USER_AUTHENTICATED_SP_KEY"

        /**
         * The SharedPreference key for storing and retrieve the user username from last authentication.
         */
        const val USER_AUTH_USERNAME_SP_KEY = "USER_AUTH_USERNAME_SP_KEY"

        /**
         * The SharedPreference key for storing and retrieve the user token from last authentication.
         */
        const val USER_AUTH_TOKEN_SP_KEY = "USER_AUTH_TOKEN_SP_KEY"

        /**
         * The SharedPreference key for storing the timestamp of last login
         */
        const val USER_LOGIN_TIME_SP_KEY = "USER_LOGIN_TIME_SP_KEY"

        /**
         * The SharedPreference key for storing the local value of the session TTL
         */
        const val USER_SESSION_TTL_SP_KEY = "USER_SESSION_TTL_SP_KEY"

        /**
         * The SharedPreference key for storing user selected app id
         */
        const val USER_SELECTED_APP_SP_KEY = "USER_SELECTED_APP_SP_KEY"

        /**
         * We will store here the last state of whether the user has
         * biometric authentication enabled.
         */
        const val FINGERPRINT_ENABLED_SP_KEY = "FINGERPRINT_ENABLED_SP_KEY"

        /**
         * We will store here the username of the last user that turned on biometric
         * authentication
         */
        const val FINGERPRINT_USERNAME_SP_KEY = "FINGERPRINT_USERNAME_SP_KEY"

        /**
         * We will store here the hash token for biometric authentication
         */
        const val FINGERPRINT_HASH_TOKEN_SP_KEY = "FINGERPRINT_HASH_TOKEN_SP_KEY"

        /**
         * We will store here the user ID for biometric authentication
         */
        const val FINGERPRINT_USER_ID_SP_KEY = "FINGERPRINT_USER_ID_SP_KEY"

        /**
         * The SharedPreference key for storing the version of the remote config file
         */
        const val REMOTE_CONFIG_VERSION = "config_version"
        // These lowercase keys live in devicePreferences next to the uppercase ones. They stay
        // distinct only because the strings differ. Their getters return 0L when absent, so a
        // version never stored reads the same as version 0.
        const val REMOTE_LOGIN_VERSION = "login_version"
        // This key shares the devicePreferences file and its 0L default with login_version and
        // config_version. All three are independent Longs: writing one never changes another.
        const val REMOTE_LANDING_VERSION = "landing_version"

        /**
         * The SharedPreference key for storing update config
         */
        const val DEVICE_UPDATE_CONFIG = "DEVICE_UPDATE_CONFIG"

        /**
         * The SharedPreference key for storing the developer mode toggle
         */
        const val DEV_BOOLEAN = "DEV_BOOLEAN"

        /**
         * The SharedPreference key for storing hidden future features toggle
         */
        const val DEV_FUTURE_BOOLEAN = "DEV_FUTURE_BOOLEAN"

        /**
         * The SharedPreference key for storing API base URL
         */
        const val DEV_API_URL = "DEV_API_URL"

        /**
         * The SharedPreference key for storing URL Environment
         */
        const val DEV_ENVIRONMENT_URL = "DEV_ENVIRONMENT_URL"

        /**
         * The SharedPreference key for storing Firestore DB we point to
         */
        const val DEV_FIRESTORE_DB = "DEV_FIRESTORE_DB"

        /**
         * The SharedPreference key for storing the session timeout in milliseconds for developer override
         */
        const val DEV_SESSION_TIMEOUT_LONG = "DEV_SESSION_TIMEOUT_LONG"
        /**
         * The SharedPreference key for storing the toggle to show the password in plaintext on the login screen
         */
        const val DEV_SHOW_PASSWORD_BOOLEAN_SP_KEY = "DEV_SHOW_PASSWORD_BOOLEAN_SP_KEY"

        /**
         * The SharedPreference key for storing the toggle to force showing onboarding for users that have logged in before.
         */
        const val DEV_SHOW_ON_BOARDING_SP_KEY = "DEV_SHOW_ON_BOARDING_SP_KEY"

        /**
         * The SharedPreference key for storing the toggle for mini display
         */
        const val DEV_SHOW_MINI_DISPLAY_SP_KEY = "DEV_SHOW_MINI_DISPLAY_SP_KEY"

        /**
         * The SharedPreference key for storing remote queued deskLogs
         */
        const val FB_QUEUED_DESKLOGS = "FB_QUEUED_DESKLOGS "
    }
}
