package com.evvonia.nativeandroid

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.app_directory.DirectoryEntryActivity
import com.evvonia.nativeandroid.utils.myPrefs
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectoryTest {

    private fun texts(a: Activity) = shownTexts(a.window.decorView)

    /** Taps the shown row of [list] that holds [text], and opens the screen it starts. */
    private fun tap(list: RecyclerView, text: String): Activity {
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in shownTexts(it) }.findViewById<View>(R.id.layout).performClick()
        return launch(nextStartedIntent()!!)
    }

    @Test
    fun directoryTabsAndEntries() {
        val landing = openApp("manager", "Manager1!", 26)
        waitFor { texts(landing).contains("Morgan Smith Jr") }
        assertFalse(texts(landing).contains("Pat Kim"))

        val employee = tap(landing.findViewById(R.id.recyclerView), "Alex Morgan")
        waitFor { texts(employee).contains("General manager since 2015.") }
        assertTrue(texts(employee).containsAll(listOf("General Manager", "Phone: (410) 555-0111", "Email: alex.morgan@harborview.example")))
        waitFor { texts(employee).contains("Desert Springs Inn") }
        val property = tap(employee.findViewById(R.id.properties_recyclerView), "Desert Springs Inn")
        waitFor { texts(property).contains("Address: 2200 E Camelback Rd, Phoenix, AZ 85016") }

    }
}
