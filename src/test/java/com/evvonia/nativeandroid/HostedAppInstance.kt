package com.evvonia.nativeandroid

import com.evvonia.nativeandroid.utils.AppInstance
import com.google.firebase.FirebaseApp

/**
 * The app's Application as Android starts it: a device runs the manifest's FirebaseInitProvider
 * before Application.onCreate, while Robolectric installs providers only after it.
 */
class HostedAppInstance : AppInstance() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
