/*
 * Checks the directory screen reached after logging in as the manager. It covers the first tab's
 * contents, back handling that scrolls the list to the top, the employee and property detail
 * pages, and a vendor entry whose call and email rows start dial and sendto intents. Rows are
 * found by their shown text. A tab's list is found by walking the whole view tree for every
 * RecyclerView. A dialer and a mail activity are registered with the package manager before the
 * vendor rows are tapped.
 */
package com.evvonia.nativeandroid

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.app_directory.DirectoryEntryActivity
import com.evvonia.nativeandroid.utils.myPrefs
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DirectoryTest {

    private fun texts(a: Activity) = shownTexts(a.window.decorView)

    /**
     * Taps the row showing text through tapRow, matching R.id.layout; the screen that opens is
     * returned and used as the next page.
     */
    private fun tap(list: RecyclerView, text: String) = tapRow(list, text, R.id.layout)

    /** The lists under [view] (the pager keeps each tab's list). */
    private fun lists(view: View): List<RecyclerView> = when {
        view is RecyclerView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lets a dialer and a mail app answer, as on a phone that has them. */
    private fun installDialerAndMail() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((component, filter) in listOf(
            ComponentName("com.example.dialer", "com.example.dialer.Dial") to IntentFilter(Intent.ACTION_DIAL).apply { addDataScheme("tel") },
            ComponentName("com.example.mail", "com.example.mail.Compose") to IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })) {
            pm.addActivityIfNotPresent(component)
            // Implicit intents passed to startActivity only match filters that include
            // CATEGORY_DEFAULT, so the category is added before the filter is registered.
            pm.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    @Test
    fun directoryTabsAndEntries() {
        val landing = openApp("manager", "Manager1!", 26)
        waitFor { texts(landing).contains("Morgan Smith Jr") }
        assertFalse(texts(landing).contains("Pat Kim"))

        // on the first tab, back returns the scrolled list to the top instead of offering to leave the app
        val list = landing.findViewById<RecyclerView>(R.id.recyclerView)
        // Walks up the parents from the list to the first NestedScrollView, which is what scrolls
        // the tab; first throws if no ancestor is one.
        val scroll = generateSequence(list.parent as View) { it.parent as? View }.first { it is NestedScrollView } as NestedScrollView
        scroll.scrollTo(0, 40)
        assertEquals(40, scroll.scrollY)
        // The dialog shown before back is kept; the same instance afterwards means back opened no
        // new dialog, such as one offering to leave.
        val dialog = ShadowDialog.getLatestDialog()
        landing.onBackPressed()
        // Robolectric draws no frames, so the smooth scroll is stepped here as drawing would
        waitFor { scroll.computeScroll(); scroll.scrollY == 0 }
        assertSame(dialog, ShadowDialog.getLatestDialog())

        val employee = tap(landing.findViewById(R.id.recyclerView), "Alex Morgan")
        waitFor { texts(employee).contains("General manager since 2015.") }
        assertTrue(texts(employee).containsAll(listOf("General Manager", "Phone: (410) 555-0111", "Email: alex.morgan@harborview.example")))
        waitFor { texts(employee).contains("Desert Springs Inn") }
        val property = tap(employee.findViewById(R.id.properties_recyclerView), "Desert Springs Inn")
        waitFor { texts(property).contains("Address: 2200 E Camelback Rd, Phoenix, AZ 85016") }
        assertTrue(texts(property).contains("Desert Springs Inn"))
        property.finish()
        employee.finish()

        // a vendor entry: its address with the state; dialing and emailing hand off to those apps
        installDialerAndMail()
        // Index 2 is the third tab.
        landing.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.view.performClick()
        waitFor { texts(landing).contains("Chesapeake Linen Supply") }
        // More than one tab's list stays in the view tree, so the list is picked by whether one of
        // its rows shows the vendor.
        val vendor = tap(lists(landing.window.decorView).first { list -> (0 until list.childCount).any { "Chesapeake Linen Supply" in shownTexts(list.getChildAt(it)) } },
            "Chesapeake Linen Supply")
        waitFor { texts(vendor).contains("Address: 45 Key Hwy, Baltimore, MD 21230") }
        vendor.findViewById<View>(R.id.call_layout).performClick()
        val dial = nextStartedIntent()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The vendor's number goes into a tel URI with its plus sign, spaces and dash kept as
        // shown.
        assertEquals("tel:+1 410-555-0300", dial.data.toString())
        vendor.findViewById<View>(R.id.email_layout).performClick()
        val mail = nextStartedIntent()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The URI is a bare mailto:, and the address is carried only in EXTRA_EMAIL.
        assertEquals("mailto:", mail.data.toString())
        assertArrayEquals(arrayOf("orders@chesapeakelinen.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

    }
}
