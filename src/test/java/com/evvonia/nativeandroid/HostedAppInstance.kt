package com.evvonia.nativeandroid

import com.evvonia.nativeandroid.utils.AppInstance
import com.google.firebase.FirebaseApp
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * The app's Application as Android starts it. A device runs the manifest's FirebaseInitProvider
 * before Application.onCreate, while Robolectric installs providers only after it; Retrofit
 * delivers callbacks on the main thread only when it sees an Android VM, which it tells by name;
 * and a display shows a frame every 16 ms, so that looping animations leave the main thread idle.
 */
class HostedAppInstance : AppInstance() {
    override fun onCreate() {
        System.setProperty("java.vm.name", "Dalvik")
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
