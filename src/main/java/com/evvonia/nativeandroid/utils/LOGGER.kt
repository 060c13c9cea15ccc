/*
 * Gates Android logcat output behind the developer flag in myPrefs and builds parameter bundles
 * for registration, login, logout, app-view, API-failure, restore-failure and special or fatal
 * events. The two log methods read myPrefs.devEnabled on every call, so switching the flag takes
 * effect on the next message. The event methods read the device id and stored username from
 * myPrefs at call time. Usernames are lowercased with the default locale, so "JSmith" and "jsmith"
 * give the same value.
 */
package com.evvonia.nativeandroid.utils

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Locale

object LOGGER {
    /**
     * Writes at info level only while myPrefs.devEnabled is true; otherwise the message is
     * dropped.
     */
    fun logInformation(tag: String, message: String) {
        if (myPrefs.devEnabled) {
            Log.i(tag, message)
        }
    }

    fun logError(tag: String, message: String) {
        if (myPrefs.devEnabled) {
            Log.e(tag, message)
        }
    }

    fun fabricNewRegistration(type: String, userID: Int) {
        val params = Bundle()
        params.putString("method", type)
        params.putString("Session ID", userID.toString())
    }

    // Login Fabric Events
    fun fabricLoginEvent(loginMethod: String, success: Boolean, username: String) {
        val params = Bundle()
        params.putString("method", loginMethod)
        params.putBoolean("success", success)

        params.putString("Username", username.lowercase(Locale.getDefault()))
        params.putString("Device ID", myPrefs.deviceId.toString())
    }

    fun fabricLoginFailEvent(loginMethod: String, username: String, errorCode: Int) {
        val params = Bundle()

        // Packs the whole failure into one string. For example, code 401, user "Bob", device 7 and
        // method "pin" give "401 - (bob/7/pin".
        params.putString(
            "Login Error", "$errorCode - (" + username.lowercase(Locale.getDefault()) + "/" +
                myPrefs.deviceId + "/" +
                loginMethod
        )
    }

    fun fabricLogoutEvent(logoutMethod: String, username: String) {
        val params = Bundle()
        params.putString("Logout Method", logoutMethod)
        params.putString("Username", username.lowercase(Locale.getDefault()))
        params.putString("Device ID", myPrefs.deviceId.toString())
    }

    fun fabricSetAppView(appID: Int, name: String, jobTitle: Int) {
        val params = Bundle()
        params.putString("App - Job Title", "$name ($appID) - $jobTitle")
    }

    fun fabricFailedApi(api: String, error: String, userID: Int) {
        val params = Bundle()
        // Puts the same API and error under two keys, the second also carrying the user id, e.g.
        // "API: LOGOUT_DEVICE ERROR: 500".
        params.putString("ErrorByCall", "API: $api ERROR: $error")
        params.putString("ErrorByUser", "Session: $userID API: $api ERROR: $error")
    }

    fun fabricFailedRestore() {
        val params = Bundle()

        params.putString("Session", myPrefs.userAuthUsername)
        // Stores the device id as an Int, where the other event methods store it as a string.
        params.putInt("Device", myPrefs.deviceId)
    }

    fun fabricSetSpecialEvent(event: String, userName: String) {
        val params = Bundle()
        params.putString(
            "Event",
            "$event - Session: ${userName.lowercase(
                Locale.getDefault()
            )} Device ID: ${myPrefs.deviceId}"
        )
    }

    fun fabricSetFatalEvent(event: String, userName: String, context: Context) {
        val params = Bundle()
        params.putString("Event", event)
        params.putString("Probable Session", userName.lowercase(Locale.getDefault()))
        params.putString("Device Info", DataHandler.getInfo(context))
    }
}
