/*
 * Walks through the app switcher, the property picker, the language and country pickers and the
 * saved favourite app, all as the manager. Screens are opened for a result through open, list
 * cells are tapped through tap, and returnResult passes the finished screen's result code and
 * intent back to its caller as Android would. The server's user record confirms each saved choice.
 * Later steps rely on earlier ones: the bookmarked app is what the final login opens, and the
 * chosen language is what the landing page restarts in.
 */
package com.evvonia.nativeandroid

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AbsListView
import android.widget.GridView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.evvonia.nativeandroid.activities_settings.DefaultListActivity
import com.evvonia.nativeandroid.activities_settings.SettingsActivity
import com.evvonia.nativeandroid.activities_settings.SettingsPhoneActivity
import com.evvonia.nativeandroid.app_news.NewsListFragment
import com.evvonia.nativeandroid.misc_activities.AppsActivity
import com.evvonia.nativeandroid.misc_activities.SwipeUpDownActivity
import com.evvonia.nativeandroid.misc_fragments.SwitcherFragment
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.myPrefs
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SwitchAppPropertyLanguageTest {

    /**
     * The deep copy lets the record be read after the lock is released without seeing later writes
     * to the server's copy.
     */
    private fun manager(): JsonObject = synchronized(Portal.server.data()) {
        Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == "manager" }.deepCopy()
    }

    private fun texts(a: Activity) = shownTexts(a.window.decorView)

    /** Clicks [id] on [from] and opens, for a result, the screen it asks for. */
    private fun <T : Activity> open(from: Activity, id: Int, type: Class<T>): Pair<Intent, T> {
        // Clicks the view, checks that the started intent targets the expected class, and launches
        // it; cast throws if the launched activity is of another type.
        from.findViewById<View>(id).performClick()
        val intent = nextStartedIntent()!!
        assertEquals(type.name, intent.component!!.className)
        return intent to type.cast(launch(intent))!!
    }

    /** Taps the shown cell of [list] that holds [text]. */
    private fun tap(list: AbsListView, text: String) {
        // A timed-out wait, surfacing as IllegalStateException, is replaced by an error naming the
        // missing text and listing the texts the list does show.
        try { waitFor { (0 until list.childCount).any { text in shownTexts(list.getChildAt(it)) } } } catch (e: IllegalStateException) { error("no $text in ${shownTexts(list)}") }
        val i = (0 until list.childCount).first { text in shownTexts(list.getChildAt(it)) }
        // Cells are children of the visible window only, so the adapter position adds the first
        // visible position: with 3 rows scrolled off, child 2 is position 5.
        list.performItemClick(list.getChildAt(i), list.firstVisiblePosition + i, 0)
    }

    /** Waits until [screen] finishes and hands its result to [caller], as Android would. */
    private fun returnResult(screen: Activity, caller: Activity, request: Intent) {
        waitFor { screen.isFinishing }
        // The result code and intent are read from the shadow of the finished screen and handed to
        // the caller's result handling with the original request.
        shadowOf(caller).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** Gives the app grid of [screen] new cells (its adapter set again): the favourite's cell shows its marker and keeps it. */
    private fun favouriteCellMarked(screen: Activity) {
        // The grid may not have drawn any cells yet, so the code waits for at least one child
        // before using it.
        val session = (screen.application as AppInstance).session!!
        waitFor { screen.findViewById<GridView>(R.id.app_gridView)?.childCount ?: 0 > 0 }
        val grid = screen.findViewById<GridView>(R.id.app_gridView)
        // Setting the same adapter again makes the grid build new cells, so the marker is checked
        // on freshly created views.
        grid.adapter = grid.adapter
        // Waits until every item has a cell; the child index used next equals the item index only
        // while all cells are on screen.
        waitFor { grid.childCount == grid.count }
        // The favourite's index in availableApps is used as the child index of its cell.
        val marker = grid.getChildAt(session.availableApps!!.indexOfFirst { it.appID == session.favoriteApp }).findViewById<View>(R.id.bookmark_imageView)
        assertTrue(marker.isActivated && marker.visibility == View.VISIBLE)
        // Two clicks toggle bookmark mode on and then off; the favourite's marker must still be
        // visible afterwards.
        screen.findViewById<View>(R.id.bookmark_imageButton).performClick()
        screen.findViewById<View>(R.id.bookmark_imageButton).performClick()
        assertEquals(View.VISIBLE, marker.visibility)
    }

    /**
     * Opens the drawer without animation so its rows can be clicked at once.
     */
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
        favouriteCellMarked(switcher)
        // The same marker check runs on the apps screen, a second screen that holds the app grid.
        favouriteCellMarked(launch(Intent(landing, AppsActivity::class.java)))
        // Bookmark mode is turned on, the cell is tapped, and the mode is turned off; the server
        // must then store the value "25" in the preferences entry with id 2.
        switcher.findViewById<View>(R.id.bookmark_imageButton).performClick()
        tap(grid, "News")
        switcher.findViewById<View>(R.id.bookmark_imageButton).performClick()
        waitFor { manager().getAsJsonArray("preferences").any { it.asJsonObject["id"].asInt == 2 && it.asJsonObject["value"].asString == "25" } }

        // choosing Directory shows it on the landing page
        tap(grid, "Directory")
        // Tapping an app finishes the switcher, and its result is handed to the landing page,
        // which then shows that app's content.
        returnResult(switcher, landing, request)
        waitFor { texts(landing).contains("Alex Morgan") }

        // a switcher closed by the system while bookmarking: back still closes the next one
        landing.findViewById<View>(R.id.appMenu_imageButton).performClick()
        // Built with Robolectric.buildActivity so the test controls this switcher's lifecycle and
        // can destroy it while bookmark mode is on.
        val closed = Robolectric.buildActivity(SwipeUpDownActivity::class.java, nextStartedIntent()!!).setup()
        waitFor { closed.get().findViewById<View>(R.id.bookmark_imageButton) != null }
        closed.get().findViewById<View>(R.id.bookmark_imageButton).performClick()
        closed.pause().stop().destroy()
        // A new switcher opened after that one must still close on back.
        val next = launch(Intent(landing, SwipeUpDownActivity::class.java))
        next.onBackPressed()
        waitFor { next.isFinishing }

        // switching to the second property changes the drawer's property and the apps
        drawer(landing)
        val (hotels, list) = open(landing, R.id.propertySelect_layout, DefaultListActivity::class.java)
        tap(list.findViewById(R.id.listView), "Desert Springs Inn")
        returnResult(list, landing, hotels)
        // Changing the property opens a new landing page, so the reference is replaced with that
        // new instance.
        landing = followTo(LandingPageActivity::class.java)
        assertEquals("Desert Springs Inn", landing.findViewById<TextView>(R.id.propertyName_textView).text.toString())
        val (request2, switcher2) = open(landing, R.id.appMenu_imageButton, SwipeUpDownActivity::class.java)
        waitFor { texts(switcher2).contains("Directory") }
        // The second property's app list lacks Dashboard, which the first property offered.
        assertFalse(texts(switcher2).contains("Dashboard"))
        switcher2.finish()

        // choosing Español: the server keeps it and the landing page restarts in Spanish
        drawer(landing)
        landing.findViewById<View>(R.id.mySettings_layout).performClick()
        val settings = followTo(SettingsActivity::class.java)
        // Settings now covers the landing page, so the landing page is paused and stopped here and
        // brought back only after the language is saved.
        InstrumentationRegistry.getInstrumentation().apply { callActivityOnPause(landing); callActivityOnStop(landing) }
        val (flags, languages) = open(settings, R.id.locale_setting, DefaultListActivity::class.java)
        tap(languages.findViewById(R.id.listView), "Español (Spanish)")
        returnResult(languages, settings, flags)
        // Waits for the server record to hold language_id 27 before the landing page is resumed.
        waitFor { manager()["language_id"].asInt == 27 }
        // Restarting the landing page lets it restart in the new language; followTo then picks up
        // the landing page that is shown.
        InstrumentationRegistry.getInstrumentation().apply { callActivityOnRestart(landing); callActivityOnStart(landing); callActivityOnResume(landing) }
        landing = followTo(LandingPageActivity::class.java)
        // The first locale of the new landing page must be Spanish.
        assertEquals("es", landing.resources.configuration.locales[0].language)

        // the country picker returns the country tapped
        drawer(landing)
        landing.findViewById<View>(R.id.mySettings_layout).performClick()
        val settings2 = followTo(SettingsActivity::class.java)
        settings2.findViewById<View>(R.id.phone_setting).performClick()
        val phone = followTo(SettingsPhoneActivity::class.java)
        val (countryRequest, countries) = open(phone, R.id.flag_layout, DefaultListActivity::class.java)
        // Each country row shows the name and the dialling code separated by two spaces, so the
        // exact text must match.
        tap(countries.findViewById(R.id.listView), "Mexico  +52")
        returnResult(countries, phone, countryRequest)
        assertEquals("+52", phone.findViewById<TextView>(R.id.countryCode_textView).text.toString())

        // the next login opens the bookmarked News
        startAndLogIn("manager", "Manager1!")
        landing = followTo(LandingPageActivity::class.java)
        waitFor { texts(landing).contains("Spa renovation done") }

        // News left for Directory is not refreshed while it has no view; it reloads when shown again
        val home = landing.supportFragmentManager.fragments.first { it is SwitcherFragment } as SwitcherFragment
        val news = home.childFragmentManager.findFragmentByTag("NEWS_FRAGMENT") as NewsListFragment
        waitFor { news.viewModel.STATE.value == LoadingState.STATE_SUCCESS }
        // The preference is set before each changeApp(null) call, so each switch uses the id just
        // written.
        myPrefs.userSelectedApp = 26; home.changeApp(null)
        // Switching away must remove the news fragment's view while the fragment itself is kept.
        waitFor { news.view == null }
        myPrefs.userSelectedApp = 25; home.changeApp(null)
        // Straight after switching back, the state is still the earlier success, so no reload
        // started while the fragment had no view.
        assertEquals(LoadingState.STATE_SUCCESS, news.viewModel.STATE.value)
        // The view returns and the state settles on success again once the fragment is shown.
        waitFor { news.view != null && news.viewModel.STATE.value == LoadingState.STATE_SUCCESS }
    }
}
