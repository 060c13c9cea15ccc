/*
 * Sets up process-wide state when the app starts. It publishes the preferences and database
 * through companion fields and initialises Firebase. It then wipes stored sign-in data when the
 * installed version code rises or the device is not marked personal. It also keeps the current
 * Session in memory and converts it to and from JSON with Gson.
 */
package com.evvonia.nativeandroid.utils

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.database.AppDatabase
import com.evvonia.nativeandroid.models.Session
import java.util.Locale

open class AppInstance: Application() {

    /**
     * These fields back the lazy myPrefs and myDB properties, so they must be assigned before
     * either property is first read.
     */
    companion object {
        var myPreferences: MyPreferences? = null
        var appDatabase: AppDatabase? = null
    }

    var session: Session? = null

    fun getUserObjectString() : String {
        // serializeNulls keeps null Session fields in the JSON as explicit nulls; a null session
        // serialises to the text null.
        val gson = GsonBuilder().serializeNulls().create()
        return gson.toJson(session,object: TypeToken<Session>(){}.type)
    }

    override fun onCreate() {
        super.onCreate()
        init()
    }

    /**
     * The preferences are assigned first because every later step reads them through myPrefs.
     */
    private fun init() {
        myPreferences = MyPreferences(applicationContext)
        appDatabase = AppDatabase.getAppDatabase(applicationContext)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        FirebaseApp.initializeApp(applicationContext)

        try {
            val currentVersion = DataHandler.getVersionCode(applicationContext)
            // A stored code lower than the installed one means the app was updated (or first run
            // with a stored 0), e.g. stored 41 and installed 42 triggers handleUpdate once, after
            // which both match.
            if(myPrefs.versionCode < currentVersion) {
                handleUpdate(currentVersion)
            }
            // The device language is captured only once, while the stored value is still empty.
            if(myPrefs.originalLocale == "") {
                myPrefs.originalLocale = Locale.getDefault().language
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // getVersionCode throws this when the package lookup fails, which also skips the
            // locale capture above.
            FirebaseCrashlytics.getInstance().recordException(e)
            LOGGER.fabricSetFatalEvent("UpdateCheck", myPrefs.lastUser, this)
        }

        // On a device not marked personal, the stored credentials are wiped on every launch, so
        // each process start requires a new sign-in.
        if(!myPrefs.deviceIsPersonal) {
            myPrefs.userAuthenticated = false
            myPrefs.userAuthToken = ""
            myPrefs.userAuthUsername = ""
            myPrefs.userTTL = 0L
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EvvoniaNotificationBuilder.createNotificationChannels(applicationContext)
        }
    }

    /**
     * Storing the new code first makes this run once per update; it also empties the whole
     * devPreferences store.
     */
    private fun handleUpdate(newVersion: Long) {
        myPrefs.versionCode = newVersion
        myPrefs.userAuthenticated = false
        myPrefs.userAuthToken = ""
        myPrefs.userAuthUsername = ""
        myPrefs.userTTL = 0L
        myPrefs.devPreferences.edit().clear().apply()
    }

    fun restoreSession(userStringObject: String) {
        var gson =  GsonBuilder().serializeNulls().create()
        // Parses JSON produced by getUserObjectString back into a Session; the input text null
        // leaves session null.
        session = gson.fromJson(userStringObject, Session::class.java)
    }

    fun clearSession() {
        session = null
    }

}
