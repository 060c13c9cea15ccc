/*
 * Base activity that connects each screen to the shared AppInstance. onCreate passes the
 * application, the intent and any saved user string to GlobalFunctions.checkAppInstance.
 * onSaveInstanceState writes that user string under USER_KEY so that onCreate can read it back
 * after the activity is recreated. onResume checks the session and onPause stores the current time
 * in myPrefs.userTTL. attachBaseContext wraps the context through LocaleSettings.
 */
package com.evvonia.nativeandroid.views

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.LocaleSettings
import com.evvonia.nativeandroid.utils.myPrefs
import java.util.Calendar

open class EvvoniaActivity : AppCompatActivity() {

    var appInstance: AppInstance? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the application class is not AppInstance.
        appInstance = application as AppInstance
        GlobalFunctions.checkAppInstance(this@EvvoniaActivity, intent, appInstance!!, savedInstanceState?.getString(EvvoniaConfig.USER_KEY))

    }

    override fun onResume() {
        GlobalFunctions.checkSession(this, appInstance, javaClass.simpleName)
        super.onResume()
    }

    override fun onPause() {
        // Stored as milliseconds since the epoch.
        myPrefs.userTTL = Calendar.getInstance().getTimeInMillis()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        appInstance?.let { outState.putString(EvvoniaConfig.USER_KEY, it.getUserObjectString()) }
        super.onSaveInstanceState(outState)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.getNewContext(newBase))
    }

}
