/*
 * Drives the login screen to check that a long press on the logo opens the developer options
 * dialog only while myPrefs.devEnabled is set. It also checks that saving the dialog stores the
 * future-features switch and a new API endpoint in myPrefs. It then checks that the next login
 * gets its token from the second stub portal and not the first. Finally it walks from the landing
 * page through the app switcher to the News entry. Each step relies on the preferences and screens
 * left by the one before, so the order matters.
 */
package com.evvonia.nativeandroid

import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.evvonia.nativeandroid.misc_activities.SwipeUpDownActivity
import com.evvonia.nativeandroid.utils.myPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.PortalStubServer

@RunWith(RobolectricTestRunner::class)
class DevOptionsTest {

    /**
     * Counts the entries in the stub server's tokens object while holding the lock on the server's
     * data object, as the tests do whenever they touch that data; comparing counts before and
     * after a login shows which server issued the token.
     */
    private fun tokensIssued(server: PortalStubServer) = synchronized(server.data()) { server.data().getAsJsonObject("tokens").size() }

    @Test
    fun longPressOpensDevOptionsOnlyWhenEnabledAndSavesThem() {
        pointAppAtPortal()
        // Turned off first so the first long press shows the gate; turning it on later, on the
        // same login screen, shows the flag is read when the logo is pressed, not when the screen
        // is built.
        myPrefs.devEnabled = false
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = followTo(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.evvoniaId_editText).setText("manager")
        login.findViewById<EditText>(R.id.password_editText).setText("Manager1!")
        login.findViewById<android.view.View>(R.id.logo_imageView).performLongClick()
        waitFor(2) { true }
        // No fragment with the dev_mode tag means the long press was ignored while the flag was
        // off.
        assertNull(login.supportFragmentManager.findFragmentByTag("dev_mode"))

        myPrefs.devEnabled = true
        login.findViewById<android.view.View>(R.id.logo_imageView).performLongClick()
        var dialog: DialogFragment? = null
        // Both the fragment and its view must exist before its fields can be set; the lambda
        // stores the found fragment in dialog as it checks.
        waitFor { dialog = login.supportFragmentManager.findFragmentByTag("dev_mode") as DialogFragment?; dialog?.view != null }
        val view = dialog!!.requireView()
        view.findViewById<SwitchCompat>(R.id.devFuture_switch).isChecked = true
        val newEnvironment = PortalStubServer.start(0) // a second portal the developer switches to
        view.findViewById<EditText>(R.id.apiEndPoint_editText).setText(newEnvironment.baseUrl())
        view.findViewById<Button>(R.id.save_button).performClick()
        // Save dismisses the dialog, and waiting for the tag to go makes the preference checks
        // below run after the save.
        waitFor { login.supportFragmentManager.findFragmentByTag("dev_mode") == null }
        assertTrue(myPrefs.devFutureEnabled)
        assertEquals(newEnvironment.baseUrl(), myPrefs.apiEndPoint)

        // the next login goes to the new endpoint
        val issued = tokensIssued(Portal.server) to tokensIssued(newEnvironment)
        // issued is the pair of token counts (first portal, new portal) taken just before this
        // login.
        login.findViewById<Button>(R.id.login_button).performClick()
        val landing = followTo(LandingPageActivity::class.java)
        // Only the new portal's count may grow, by exactly one: for example (3, 0) before must
        // become (3, 1) after.
        assertEquals(issued.first to issued.second + 1, tokensIssued(Portal.server) to tokensIssued(newEnvironment))

        // the native apps appear in the app switcher: News opens the native news list
        landing.findViewById<View>(R.id.appMenu_imageButton).performClick()
        // The app menu starts the switcher for a result; the same request is kept so its result
        // can be handed back to landing below.
        val request = nextStartedIntent()!!
        val switcher = launch(request) as SwipeUpDownActivity
        val grid = switcher.findViewById<AbsListView>(R.id.app_gridView)
        // The grid's rows showing News may not exist yet, so this is retried; the row's index is
        // then found again on the next line.
        waitFor { (0 until grid.childCount).any { "News" in shownTexts(grid.getChildAt(it)) } }
        val news = (0 until grid.childCount).first { "News" in shownTexts(grid.getChildAt(it)) }
        grid.performItemClick(grid.getChildAt(news), news, 0)
        waitFor { switcher.isFinishing }
        // Robolectric does not deliver an activity result by itself, so the switcher's result code
        // and intent are passed to landing by hand, as the system would after it finishes.
        shadowOf(landing).receiveResult(request, shadowOf(switcher).resultCode, shadowOf(switcher).resultIntent)
        // Seeing a news item's text on landing shows that landing acted on that result by opening
        // the native news list.
        waitFor { shownTexts(landing.window.decorView).contains("Employee of the month") }
        newEnvironment.stop()
    }
}
