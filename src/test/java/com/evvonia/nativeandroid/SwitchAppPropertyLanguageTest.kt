package com.evvonia.nativeandroid

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.evvonia.nativeandroid.activities_settings.DefaultListActivity
import com.evvonia.nativeandroid.activities_settings.SettingsActivity
import com.evvonia.nativeandroid.activities_settings.SettingsPhoneActivity
import com.evvonia.nativeandroid.misc_activities.SwipeUpDownActivity
import com.evvonia.nativeandroid.utils.myPrefs
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SwitchAppPropertyLanguageTest {

    private fun manager(): JsonObject = synchronized(Portal.server.data()) {
        Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == "manager" }.deepCopy()
    }

    private fun texts(a: Activity) = shownTexts(a.window.decorView)

    /** Clicks [id] on [from] and opens, for a result, the screen it asks for. */
    private fun <T : Activity> open(from: Activity, id: Int, type: Class<T>): Pair<Intent, T> {
        from.findViewById<View>(id).performClick()
        val intent = nextStartedIntent()!!
        assertEquals(type.name, intent.component!!.className)
        return intent to type.cast(launch(intent))!!
    }

    /** Taps the shown cell of [list] that holds [text]. */
    private fun tap(list: AbsListView, text: String) {
        try { waitFor { (0 until list.childCount).any { text in shownTexts(list.getChildAt(it)) } } } catch (e: IllegalStateException) { error("no $text in ${shownTexts(list)}") }
        val i = (0 until list.childCount).first { text in shownTexts(list.getChildAt(it)) }
        list.performItemClick(list.getChildAt(i), list.firstVisiblePosition + i, 0)
    }

    /** Waits until [screen] finishes and hands its result to [caller], as Android would. */
    private fun returnResult(screen: Activity, caller: Activity, request: Intent) {
        waitFor { screen.isFinishing }
        shadowOf(caller).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun drawer(landing: Activity) = landing.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)

    @Test
    fun switchesAppPropertyLanguageAndCountry() {
        myPrefs.devFutureEnabled = true // the native screens show what the landing page opened
        startAndLogIn("manager", "Manager1!")
        var landing = followTo(LandingPageActivity::class.java)

        // the switcher shows the user's apps; bookmarking News saves it as the favourite
        var (request, switcher) = open(landing, R.id.appMenu_imageButton, SwipeUpDownActivity::class.java)
        val grid = switcher.findViewById<AbsListView>(R.id.app_gridView)
        waitFor { texts(switcher).containsAll(listOf("Dashboard", "Work Orders", "Calendar", "News", "Directory", "Desk Logs")) }
        switcher.findViewById<View>(R.id.bookmark_imageButton).performClick()
        tap(grid, "News")
        switcher.findViewById<View>(R.id.bookmark_imageButton).performClick()
        waitFor { manager().getAsJsonArray("preferences").any { it.asJsonObject["id"].asInt == 2 && it.asJsonObject["value"].asString == "25" } }

        // choosing Directory shows it on the landing page
        tap(grid, "Directory")
        returnResult(switcher, landing, request)
        waitFor { texts(landing).contains("Alex Morgan") }

        // switching to the second property changes the drawer's property and the apps
        drawer(landing)
        val (hotels, list) = open(landing, R.id.propertySelect_layout, DefaultListActivity::class.java)
        tap(list.findViewById(R.id.listView), "Desert Springs Inn")
        returnResult(list, landing, hotels)
        landing = followTo(LandingPageActivity::class.java)
        assertEquals("Desert Springs Inn", landing.findViewById<TextView>(R.id.propertyName_textView).text.toString())
        val (request2, switcher2) = open(landing, R.id.appMenu_imageButton, SwipeUpDownActivity::class.java)
        waitFor { texts(switcher2).contains("Directory") }
        assertFalse(texts(switcher2).contains("Dashboard"))
        switcher2.finish()

        // choosing Español: the server keeps it and the landing page restarts in Spanish
        drawer(landing)
        landing.findViewById<View>(R.id.mySettings_layout).performClick()
        val settings = followTo(SettingsActivity::class.java)
        InstrumentationRegistry.getInstrumentation().apply { callActivityOnPause(landing); callActivityOnStop(landing) }
        val (flags, languages) = open(settings, R.id.locale_setting, DefaultListActivity::class.java)
        tap(languages.findViewById(R.id.listView), "Español (Spanish)")
        returnResult(languages, settings, flags)
        waitFor { manager()["language_id"].asInt == 27 }
        InstrumentationRegistry.getInstrumentation().apply { callActivityOnRestart(landing); callActivityOnStart(landing); callActivityOnResume(landing) }
        landing = followTo(LandingPageActivity::class.java)
        assertEquals("es", landing.resources.configuration.locales[0].language)

        // the country picker returns the country tapped
        drawer(landing)
        landing.findViewById<View>(R.id.mySettings_layout).performClick()
        val settings2 = followTo(SettingsActivity::class.java)
        settings2.findViewById<View>(R.id.phone_setting).performClick()
        val phone = followTo(SettingsPhoneActivity::class.java)
        val (countryRequest, countries) = open(phone, R.id.flag_layout, DefaultListActivity::class.java)
        tap(countries.findViewById(R.id.listView), "Mexico  +52")
        returnResult(countries, phone, countryRequest)
        assertEquals("+52", phone.findViewById<TextView>(R.id.countryCode_textView).text.toString())

        // the next login opens the bookmarked News
        startAndLogIn("manager", "Manager1!")
        landing = followTo(LandingPageActivity::class.java)
        waitFor { texts(landing).contains("Spa renovation done") }
    }
}
