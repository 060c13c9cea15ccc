/*
 * Drives the calendar and news apps as a user would. After logging in as a manager, it checks
 * which events each month page of the calendar pager shows and opens one event's detail screen. It
 * then switches to news and checks the order of entries and one entry's detail. Month pages are
 * read through the adapter's registered fragments, so they hold texts only once the pager has
 * created them. Every check on loaded data waits on the main looper first.
 */
package com.evvonia.nativeandroid

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.app_calendar.CalendarListMainFragment
import com.evvonia.nativeandroid.utils.myPrefs
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarNewsTest {

    private fun texts(a: Activity) = shownTexts(a.window.decorView)

    private fun tap(list: RecyclerView, text: String) = tapRow(list, text, R.id.entry_layout)

    @Test
    fun calendarMonthsAndNews() {
        val landing = openApp("manager", "Manager1!", 24)
        // This is null until the pager has created the fragment at that position, so a missing
        // page reads as no texts rather than failing.
        fun month(page: Int): View? = (landing.findViewById<ViewPager>(R.id.view_pager)?.adapter as? CalendarListMainFragment.CalendarPagerAdapter)
            ?.getRegisteredFragment(page)?.view
        fun monthTexts(page: Int) = month(page)?.let { shownTexts(it) } ?: emptyList()
        // The tab index equals the pager position. Page 60 is the current month, 61 the next and
        // 62 the one after, as the assertions expect.
        fun showMonth(page: Int) = landing.findViewById<TabLayout>(R.id.tabLayout).getTabAt(page)!!.view.performClick()

        // this month: the property's events for it, not another property's or another month's
        waitFor { "Fire drill" in monthTexts(60) }
        assertTrue(monthTexts(60).containsAll(listOf("Staff meeting", "Fire drill", "Budget review")))
        assertFalse(monthTexts(60).any { it in listOf("Linen delivery", "Holiday party", "Boiler service") })

        // next month's page loads when shown; its entry shows the range and the department
        showMonth(61)
        // This is checked before the wait, so it shows the page starts on the text it displays
        // until its events arrive.
        assertTrue("Wonderful things are happening!" in monthTexts(61))
        waitFor { "Holiday party" in monthTexts(61) }
        assertFalse("Wonderful things are happening!" in monthTexts(61))
        assertTrue(monthTexts(61).containsAll(listOf("Staff meeting", "Boiler service")))
        assertFalse("Fire drill" in monthTexts(61))
        val event = tap(month(61)!!.findViewById(R.id.recyclerView), "Boiler service")
        waitFor { "Boiler service" in texts(event) }
        assertTrue(texts(event).containsAll(listOf("Vendor", "Engineering", "Hot water is off overnight in the east wing.")))
        // Only the day numbers and times are fixed. The weekday, month and year vary with the date
        // the test runs.
        assertTrue(texts(event).any { Regex("\\w{3} 05, \\d{4}, 10:00pm to \\w+, \\w{3} 06, \\d{4}, 6:00am").containsMatchIn(it) })
        event.finish()

        // a month without events shows the empty text once loaded
        showMonth(62)
        assertTrue("Wonderful things are happening!" in monthTexts(62))
        waitFor { "No events scheduled." in monthTexts(62) }

        // news: newest first; an entry shows its body and poster
        landing.findViewById<View>(R.id.appMenu_imageButton).performClick()
        // The switcher's intent is needed to hand its result back to the landing page. The chosen
        // app is set in myPrefs before that result arrives.
        val switcher = nextStartedIntent()!!
        myPrefs.userSelectedApp = 25
        shadowOf(landing).receiveResult(switcher, Activity.RESULT_OK, Intent())
        waitFor { "New uniforms" in texts(landing) }
        val news = texts(landing).filter { it in listOf("Benefits enrollment is open", "Employee of the month", "New uniforms", "Spa renovation done") }
        assertEquals(listOf("Benefits enrollment is open", "Employee of the month", "New uniforms"), news)
        val entry = tap(landing.findViewById(R.id.recyclerView), "Employee of the month")
        waitFor { "Congratulations to Jamie Rivera from the front desk!" in texts(entry) }
        assertTrue(texts(entry).any { it.startsWith("Posted by Alex Morgan on ") })
    }
}
