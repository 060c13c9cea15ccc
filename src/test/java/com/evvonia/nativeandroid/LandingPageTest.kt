package com.evvonia.nativeandroid

import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.evvonia.nativeandroid.app_webview.EvvoniaFullWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LandingPageTest {

    private fun user(name: String) = Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == name }
    private fun onServer(name: String, key: String) = synchronized(Portal.server.data()) { user(name)[key] }

    private fun openDrawer(landing: LandingPageActivity) {
        // past the 25 s refresh throttle, which reads the wall clock (Calendar), not the looper's
        val until = System.currentTimeMillis() + 26_000
        waitFor(30) { System.currentTimeMillis() >= until }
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

    private fun logIn(login: LoginActivity, user: String, password: String) {
        login.findViewById<android.widget.EditText>(R.id.evvoniaId_editText).setText(user)
        login.findViewById<android.widget.EditText>(R.id.password_editText).setText(password)
        login.findViewById<View>(R.id.login_button).performClick()
    }

    @Test
    fun landingPageDrawerDutyNoticeInactiveAndLogout() {
        startAndLogIn("newhire", "Newhire1!")
        var landing = followTo(LandingPageActivity::class.java)
        // the drawer names the user and the property
        assertEquals("Robin Diaz", landing.findViewById<TextView>(R.id.username_textView).text.toString())
        assertEquals("Desert Springs Inn", landing.findViewById<TextView>(R.id.propertyName_textView).text.toString())

        // the pending notice shows; dismissing it accepts it on the server
        val notice = dialogOn(landing) as AlertDialog
        assertTrue(notice.isShowing)
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { onServer("newhire", "accepted_agreements").asJsonArray.any { it.asInt == 1 } }

        // on-duty on, then off, each stored by the server
        val duty = landing.findViewById<CompoundButton>(R.id.onDuty_switch)
        duty.performClick()
        waitFor { onServer("newhire", "onduty").asInt == 1 && duty.isClickable }
        duty.performClick()
        waitFor { onServer("newhire", "onduty").asInt == 0 && duty.isClickable }

        // log out: confirm, back to the login screen, and the old token is refused
        val oldToken = landing.appInstance!!.session!!.token
        landing.findViewById<View>(R.id.logout_layout).performClick()
        (dialogOn(landing) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = followTo(LoginActivity::class.java)
        waitFor { synchronized(Portal.server.data()) { !Portal.server.data().getAsJsonObject("tokens").has(oldToken) } }

        // the next login shows no notice
        logIn(login, "newhire", "Newhire1!")
        landing = followTo(LandingPageActivity::class.java)
        assertEquals(null, dialogOn(landing))

        // made inactive on the server, the user is logged out when the drawer opens
        synchronized(Portal.server.data()) { user("newhire").addProperty("active", 0) }
        openDrawer(landing)
        opens(SplashActivity::class.java.name)
        assertFalse(com.evvonia.nativeandroid.utils.myPrefs.userAuthenticated)

        // the new-task shortcut opens its form once, though the screen is then rebuilt (as on rotation)
        startAndLogIn("manager", "Manager1!")
        followTo(LandingPageActivity::class.java)
        val shortcut = Intent(RuntimeEnvironment.getApplication(), LandingPageActivity::class.java)
            .putExtra(LandingPageActivity.SHORTCUT_INTENT, 300)
        val screen = Robolectric.buildActivity(LandingPageActivity::class.java, shortcut).setup()
        opens(EvvoniaFullWebViewActivity::class.java.name)
        val saved = Bundle()
        screen.saveInstanceState(saved).pause().stop().destroy()
        Robolectric.buildActivity(LandingPageActivity::class.java, shortcut).setup(saved)
        assertFalse(generateSequence { nextStartedIntent(3) }.any { it.component?.className == EvvoniaFullWebViewActivity::class.java.name })
    }
}
