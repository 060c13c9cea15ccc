/*
 * Walks the app's information screens: the locked-account page, the login ID help, the
 * managed-device pop-up and guide, and the help page with its tips link, phone and email. It also
 * covers the privacy notice in the legal web view, and ends with the legal page's error view once
 * the stub portal is stopped. Handlers for the two phone numbers and for mailto are registered
 * first, so those implicit intents resolve. Most steps press a view and then take the next started
 * intent, so the steps must run in order, and each one uses up the intent it checks.
 */
package com.evvonia.nativeandroid

import android.animation.Animator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.evvonia.nativeandroid.activities_settings.SettingsActivity
import com.evvonia.nativeandroid.activities_settings.SettingsHelpSupportActivity
import com.evvonia.nativeandroid.activities_settings.SettingsLegalActivity
import com.evvonia.nativeandroid.app_webview.ExternalWebViewActivity
import com.evvonia.nativeandroid.misc_activities.InfoActivity
import com.evvonia.nativeandroid.misc_activities.LegalActivity
import com.evvonia.nativeandroid.misc_activities.ManagedDeviceInstructionActivity
import com.evvonia.nativeandroid.misc_activities.ManagedDevicePopUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpLegalInfoTest {

    /**
     * Registers a ResolveInfo for exactly this action and URI, so an intent with that action and
     * data resolves to an activity.
     */
    private fun handles(action: String, uri: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .addResolveInfoForIntent(Intent(action, Uri.parse(uri)), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app"; name = "App" } })

    @Test
    fun helpLegalAndInfoPages() {
        // Three registrations: the tel URIs for the two numbers dialed below, and a bare mailto.
        handles(Intent.ACTION_DIAL, "tel:5550100199"); handles(Intent.ACTION_DIAL, "tel:5550100100"); handles(Intent.ACTION_SENDTO, "mailto:")
        // a locked account opens the account info page, whose number hands off to the dialer
        val login = startAndLogIn("locked", "Locked1!")
        val info = followTo(InfoActivity::class.java)
        assertTrue(shownTexts(info.window.decorView).containsAll(listOf("Login Locked", "+1 (555) 010-0199")))
        info.findViewById<View>(R.id.contactNumber_textView).performClick()
        // The shown number "+1 (555) 010-0199" is dialed as digits only, without the country code:
        // tel:5550100199.
        assertEquals("tel:5550100199", nextStartedIntent()!!.dataString)
        // the login screen's ID help
        login.findViewById<View>(R.id.userHelp_textView).performClick()
        val idHelp = followTo(InfoActivity::class.java)
        assertTrue(shownTexts(idHelp.window.decorView).contains(idHelp.getString(R.string.HC_SUPPORT_FOR_HELP)))

        // the second login brings the managed-device pop-up, which leads to the guide
        startAndLogIn("manager", "Manager1!")
        followTo(LandingPageActivity::class.java)
        // The pop-up comes with the second login as manager, not the first; both it and the
        // landing page are started, the pop-up first.
        startAndLogIn("manager", "Manager1!")
        val popUp = followTo(ManagedDevicePopUpActivity::class.java)
        val landing = followTo(LandingPageActivity::class.java)
        assertTrue(popUp.findViewById<TextView>(R.id.description_textView).text.contains(popUp.getString(R.string.HC_TALK_TO_MANAGER)))
        popUp.findViewById<View>(R.id.learn_button).performClick()
        // The Learn button only starts the guide's intent here; the guide is opened later from the
        // help page.
        assertEquals(ManagedDeviceInstructionActivity::class.java.name, nextStartedIntent()!!.component!!.className)

        landing.findViewById<View>(R.id.helpSupport_layout).performClick()
        val help = followTo(SettingsHelpSupportActivity::class.java)
        help.findViewById<View>(R.id.tips_view).performClick()
        val tips = nextStartedIntent()!!
        assertEquals(ExternalWebViewActivity::class.java.name, tips.component!!.className)
        // The tips page is posted to login_handler.php under the environment endpoint; its POST
        // value must name app-tips, and its static value must not be empty.
        assertEquals(myPrefsEnv() + "/login_handler.php", tips.getStringExtra("EXT_URL"))
        assertTrue(tips.getStringExtra("EXT_POST_VAL")!!.contains("app-tips"))
        assertTrue(tips.getStringExtra("EXT_STATIC_VAL")!!.isNotEmpty())
        help.findViewById<View>(R.id.call_view).performClick()
        assertEquals("tel:5550100100", nextStartedIntent()!!.dataString)
        help.findViewById<View>(R.id.email_view).performClick()
        // single() fails unless exactly one address is given.
        assertEquals("support@helpdesk.example", nextStartedIntent()!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        help.findViewById<View>(R.id.managed_setting).performClick()
        val guide = followTo(ManagedDeviceInstructionActivity::class.java)
        assertTrue(shownTexts(guide.window.decorView).any { it.startsWith("A managed device is set up") })
        guide.findViewById<View>(R.id.instruction_button).performClick()
        // The guide's button opens the PDF link through the EXT_URL extra.
        assertEquals("https://docs.example/guides/Managed_Device_Guide_en.pdf", nextStartedIntent()!!.getStringExtra("EXT_URL"))

        // settings -> legal -> privacy notice: the agreement's HTML reaches the web view
        landing.findViewById<View>(R.id.mySettings_layout).performClick()
        followTo(SettingsActivity::class.java).findViewById<View>(R.id.legal_settings).performClick()
        followTo(SettingsLegalActivity::class.java).findViewById<View>(R.id.privacy_textView).performClick()
        val legal = followTo(LegalActivity::class.java)
        // The shadow records the last loadDataWithBaseURL call, which is how the HTML given to the
        // web view is read.
        val web = shadowOf(legal.findViewById<WebView>(R.id.terms_webView))
        waitFor { web.lastLoadDataWithBaseURL != null }
        assertEquals("file:///android_asset/", web.lastLoadDataWithBaseURL.baseUrl)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("<h2>Privacy Notice</h2><p>We store your name"))
        // the page shows (the web view tells its client): the loading spinner stops
        web.webViewClient.onPageCommitVisible(legal.findViewById(R.id.terms_webView), "file:///android_asset/")
        assertEquals(View.VISIBLE, legal.findViewById<View>(R.id.terms_webView).visibility)
        // The spinner's animator sits in LegalActivity's private field anim, read here by
        // reflection; it must no longer be running once the page shows.
        assertFalse((LegalActivity::class.java.getDeclaredField("anim").apply { isAccessible = true }.get(legal) as Animator).isStarted)

        // server down: the error view (a second later, past the app's 1 s cache of GET answers)
        Portal.server.stop()
        // 1100 ms is 100 ms past the one-second cache, so the new screen's request reaches the
        // stopped server.
        Thread.sleep(1100)
        // A fresh LegalActivity with INTENT_CASE set to PRIVACY_KEY asks for the same privacy page
        // as before.
        val down = Robolectric.buildActivity(LegalActivity::class.java, Intent().putExtra("INTENT_CASE", "PRIVACY_KEY")).setup().get()
        waitFor { down.findViewById<View>(R.id.error_background).visibility == View.VISIBLE }
    }

    /**
     * The environment endpoint from prefs, which the tips URL must start with.
     */
    private fun myPrefsEnv() = com.evvonia.nativeandroid.utils.myPrefs.envEndPoint
}
