package com.evvonia.nativeandroid

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.app_desk_logs.LogEntryActivity
import com.evvonia.nativeandroid.app_desk_logs.LogListNestedFragment
import com.evvonia.nativeandroid.app_desk_logs.NewLogsActivity
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.services.NewDeskLogService
import com.evvonia.nativeandroid.database.dbo.PendingUploadDBO
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.myDB
import java.util.Date
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DeskLogsTest {

    private fun texts(a: Activity) = shownTexts(a.window.decorView)

    private fun serverLogRow(id: Int) = Portal.server.data().getAsJsonArray("desklogs").map { it.asJsonObject }.first { it["id"].asInt == id }

    private fun serverLog(id: Int) = synchronized(Portal.server.data()) {
        Portal.server.data().getAsJsonArray("desklogs").map { it.asJsonObject }.first { it["id"].asInt == id }.deepCopy()
    }

    @Test
    fun readReplyAndPostDeskLogs() {
        // the phone is in its hotel's zone, as the seeded times (Harbor View Hotel, America/New_York) are
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        // a comment on "VIP arrival tonight" from a year before yesterday
        val commented = LocalDate.now().minusDays(1).minusYears(1)
        synchronized(Portal.server.data()) {
            serverLogRow(1).getAsJsonArray("replies").add(com.google.gson.JsonParser.parseString(
                """{"post_by": 2, "reply": "Counted last year.", "postdate": "$commented 12:00:00"}"""))
        }
        val landing = openApp("manager", "Manager1!", 37)
        waitFor { texts(landing).containsAll(listOf("Elevator 2 out of service", "Current", "Upcoming", "Deleted", "VIP arrival tonight")) }
        val rows = landing.findViewById<RecyclerView>(R.id.recyclerView)
        fun unread(headline: String) = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.headline_textView).text == headline }
            .findViewById<View>(R.id.badge_imageView).visibility == View.VISIBLE
        assertTrue(unread("Elevator 2 out of service"))
        assertFalse(unread("VIP arrival tonight"))

        // opens the unread entry: it is marked read on the server, and a reply shows in its comments
        rows.getChildAt(1).findViewById<View>(R.id.entry_layout).performClick()
        val opened = nextStartedIntent()!!
        val entry = launch(opened) as LogEntryActivity
        waitFor { 1 in serverLog(2)["read_by"].asJsonArray.map { it.asInt } }
        waitFor { texts(entry).contains("Guests are sent to elevators 1 and 3. Maintenance is on it.") }
        entry.findViewById<ViewPager>(R.id.logEntry_viewPager).currentItem = 1
        entry.findViewById<EditText>(R.id.comment_editText).setText("On it.")
        entry.findViewById<View>(R.id.send_imageButton).performClick()
        waitFor { serverLog(2)["replies"].asJsonArray.size() == 3 }
        waitFor { texts(entry).contains("On it.") && !texts(entry).contains("Sending...") }
        // meanwhile the first row is closed on the server and the list is refreshed to one row
        synchronized(Portal.server.data()) { serverLogRow(1).addProperty("active", 0) }
        Thread.sleep(1100)
        val page = FragmentManager.findFragment<LogListNestedFragment>(rows)
        page.onRefresh()
        waitFor { rows.childCount == 1 }
        entry.onBackPressed()
        entry.onBackPressed()
        shadowOf(landing).receiveResult(opened, shadowOf(entry).resultCode, shadowOf(entry).resultIntent)
        waitFor { !unread("Elevator 2 out of service") }
        synchronized(Portal.server.data()) { serverLogRow(1).addProperty("active", 1) }
        // leaving the app and coming back adds no observers to the list page
        fun observers(data: LiveData<*>) = LiveData::class.java.getDeclaredField("mObservers")
            .apply { isAccessible = true }.get(data).let { it.javaClass.getMethod("size").invoke(it) as Int }
        val observed = observers(page.viewModel.updatedEntry)
        repeat(2) {
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(landing)
            InstrumentationRegistry.getInstrumentation().callActivityOnRestart(landing)
            InstrumentationRegistry.getInstrumentation().callActivityOnStart(landing)
        }
        assertEquals(observed, observers(page.viewModel.updatedEntry))

        // a new entry from the FAB: post stays disabled without a headline; the service uploads it
        landing.findViewById<View>(R.id.action_fab).performClick()
        val form = launch(nextStartedIntent()!!) as NewLogsActivity
        form.findViewById<EditText>(R.id.body_editText).setText("Pool closes at 6 pm.")
        assertFalse(form.findViewById<Button>(R.id.post_button).isEnabled)
        form.findViewById<EditText>(R.id.header_editText).setText("Pool hours")
        form.findViewById<Button>(R.id.post_button).performClick()
        // a second quick tap with a finger, before the post is queued
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            form.findViewById<Button>(R.id.post_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var service: Intent? = null
        waitFor { service = app.nextStartedService; service != null }
        Robolectric.buildService(NewDeskLogService::class.java, service).create().startCommand(0, 1)
        val refresh = nextStartedIntent()!!
        assertEquals(303, refresh.getIntExtra("LANDING_NEW_INTENT", 0))
        // the landing page is singleTask, so Android hands it the refresh through onNewIntent. The app keeps
        // a GET answer fresh for 1 s (RetrofitController: max-age=1) and a user takes longer than that
        // between the list's last load and a posted entry; this test types at once, so it waits that out
        Thread.sleep(1100)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(landing, refresh)
        waitFor { texts(landing).contains("Pool hours") }
        assertTrue(texts(landing).indexOf("Pool hours") < texts(landing).indexOf("VIP arrival tonight"))
        assertTrue(generateSequence { app.nextStartedService }.none { it.component?.className == NewDeskLogService::class.java.name })

        // another user, not in management, has no Deleted tab
        landing.findViewById<View>(R.id.logout_layout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val employee = openApp("employee", "Employee1!", 37)
        waitFor { texts(employee).contains("Pool hours") }
        assertTrue(texts(employee).containsAll(listOf("Current", "Upcoming")))
        assertFalse(texts(employee).contains("Deleted"))

        // the old comment's header names its date, not "Yesterday"
        val employeeRows = employee.findViewById<RecyclerView>(R.id.recyclerView)
        val vip = tapRow(employeeRows, "VIP arrival tonight", R.id.entry_layout)
        vip.findViewById<ViewPager>(R.id.logEntry_viewPager).currentItem = 1
        waitFor { texts(vip).contains("Counted last year.") }
        val day = Calendar.getInstance().apply { set(commented.year, commented.monthValue - 1, commented.dayOfMonth, 12, 0) }
        val comments = vip.findViewById<RecyclerView>(R.id.comments_recyclerView)
        val oldComment = (0 until comments.childCount).map { comments.getChildAt(it) }.first { "Counted last year." in shownTexts(it) }
        assertEquals(listOf(DateHelper.getSimpleDateWithYear(day)), shownTexts(oldComment.findViewById(R.id.date_topper)))
    }

    @Test
    fun aUserQueuedWhileTheServiceUploadsIsUploadedToo() {
        pointAppAtPortal()
        // a log queued on this device by [user], whose sign-in token the server knows
        fun queued(user: String): Intent {
            val id = synchronized(Portal.server.data()) {
                val id = Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == user }["id"].asInt
                Portal.server.data().getAsJsonObject("tokens").addProperty("queued-$user", id)
                id
            }
            offMainThread { myDB.pendingUploadDao().insertPendingPost(PendingUploadDBO(1, id, "queued-$user", LoadingState.STATE_PENDING,
                hashMapOf<String, Any?>("headline" to "Queued by $user", "body" to "Queued.", "startdate" to "2026-01-05"), Date())) }
            return Intent(RuntimeEnvironment.getApplication(), NewDeskLogService::class.java).putExtra("USER_ID_KEY", id)
        }
        val first = queued("manager")
        val second = queued("employee")
        val service = Robolectric.buildService(NewDeskLogService::class.java, first).create()
        // the server holds the first upload while the second user's log is started
        synchronized(Portal.server.data()) {
            service.startCommand(0, 1)
            Thread.sleep(2000)
            service.withIntent(second).startCommand(0, 2)
        }
        fun posted() = synchronized(Portal.server.data()) { Portal.server.data().getAsJsonArray("desklogs").map { it.asJsonObject["headline"].asString } }
        waitFor { posted().containsAll(listOf("Queued by manager", "Queued by employee")) }
    }
}
