package com.evvonia.nativeandroid

import android.os.Looper
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.utils.myDB
import com.evvonia.nativeandroid.utils.myPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import okhttp3.OkHttpClient
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Test
    fun freshInstallSeedsTablesThenSavedLoginIsRestoredUntilRefused() {
        startAndLogIn("manager", "Manager1!")
        followTo(LandingPageActivity::class.java)
        assertEquals(2, myPrefs.databaseVersion)
        assertEquals(5, offMainThread { myDB.countryDao().getAll().size })
        assertEquals(5, offMainThread { myDB.jobTitleDao().getAll().size })

        // A personal device keeps the login: a later start goes straight to the landing page.
        myPrefs.deviceIsPersonal = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        followTo(LandingPageActivity::class.java)

        // Once the server refuses the saved login, the start falls back to the login screen.
        synchronized(Portal.server.data()) {
            Portal.server.data().getAsJsonArray("users")[0].asJsonObject.addProperty("password_sha1", "0")
        }
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        followTo(LoginActivity::class.java)
        assertEquals("", myPrefs.userAuthToken)

        // every server call keeps its answers in the one disk cache
        val app = RuntimeEnvironment.getApplication()
        val first = RetrofitController.getRetrofit(app, 200).callFactory() as OkHttpClient
        val second = RetrofitController.getRetrofit(app, 201).callFactory() as OkHttpClient
        assertSame(first.cache(), second.cache())
    }
}
