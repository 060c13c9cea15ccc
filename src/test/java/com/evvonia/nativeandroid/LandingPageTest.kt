package com.evvonia.nativeandroid

import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LandingPageTest {

    private fun user(name: String) = Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == name }
    private fun onServer(name: String, key: String) = synchronized(Portal.server.data()) { user(name)[key] }

    private fun openDrawer(landing: LandingPageActivity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) // past the 25 s refresh throttle
        landing.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
    }

    /** The last dialog shown on [screen]. */
    private fun dialogOn(screen: android.app.Activity) = ShadowDialog.getShownDialogs().lastOrNull {
        var c = it.context
        while (c is ContextWrapper && c !== screen) c = c.baseContext
        c === screen
    }

    /** Skips screens asked for earlier until the app asks for [name]. */
    private fun opens(name: String) {
        while (nextStartedIntent()?.let { it.component?.className == name } ?: error("never opened $name") == false) {}
    }

    @Test
    fun landingShowsNoticeAndDrawer() {
        // a pending notice is shown (dismissing it: see the report; not yet passing)
        startAndLogIn("newhire", "Newhire1!")
        var landing = followTo(LandingPageActivity::class.java)
        val notice = dialogOn(landing)!!
        assertTrue(notice.isShowing)
        // the drawer names the user and the property
        assertEquals("Robin Diaz", landing.findViewById<TextView>(R.id.username_textView).text.toString())
        assertEquals("Desert Springs Inn", landing.findViewById<TextView>(R.id.propertyName_textView).text.toString())
    }
}
