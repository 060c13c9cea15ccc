/*
 * Drives one logged-in manager session through screens that the other tests leave alone, and
 * checks that each one shows and acts as expected. The to-do list, scanner, messages and
 * notification fragments are placed on the landing page by `host`. Work orders, the picker, the
 * photo booth, comments, search, the swipe container and the app grid are started as activities.
 * The to-do steps edit the portal's shared JSON under its lock and wait out the app's one-second
 * answer cache before each refresh. The photo booth reads images from `MediaImages`, a provider
 * registered under the MediaStore authority, whose inserts notify observers so the gallery
 * reloads.
 */
package com.evvonia.nativeandroid

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.app_barcode.BarcodeCameraFragment
import com.evvonia.nativeandroid.app_barcode.BarcodeMainFragment
import com.evvonia.nativeandroid.app_todo.SwipeWorkOrderActivity
import com.evvonia.nativeandroid.app_todo.TaskActivity
import com.evvonia.nativeandroid.app_todo.ToDoFragment
import com.evvonia.nativeandroid.comp_messages.MessagesFragment
import com.evvonia.nativeandroid.comp_notification_panel.NotificationFragment
import com.evvonia.nativeandroid.comp_photo_upload.CameraMainActivity
import com.evvonia.nativeandroid.misc_activities.AppsActivity
import com.evvonia.nativeandroid.misc_activities.CommentActivity
import com.evvonia.nativeandroid.misc_activities.SearchActivity
import com.evvonia.nativeandroid.misc_activities.SwipeLeftRightActivity
import com.evvonia.nativeandroid.misc_fragments.SwitcherFragment
import com.evvonia.nativeandroid.models.CommentEntry
import com.evvonia.nativeandroid.models.ToDo
import com.evvonia.nativeandroid.models.WorkOrder
import com.evvonia.nativeandroid.utils.myPrefs
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Instant
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UnreachedScreensTest {

    /**
     * A getter, so each use asks Robolectric for the application again rather than holding one
     * captured instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads texts from the decor view, so titles and dialogs attached to the window count as well
     * as the content view.
     */
    private fun texts(a: Activity) = shownTexts(a.window.decorView)

    /** Hosts [f] in the landing page: in the app switcher's container, or over the page. */
    private fun <T : Fragment> host(landing: LandingPageActivity, f: T, inSwitcher: Boolean = false): T {
        // `first` throws if no SwitcherFragment is attached yet, which is why the test waits for
        // one with a view before its first in-switcher host.
        val fm = if (inSwitcher) landing.supportFragmentManager.fragments.first { it is SwitcherFragment }.childFragmentManager else landing.supportFragmentManager
        // `commitNow` runs the replace synchronously, so callers can use the returned fragment's
        // view straight away. Outside the switcher, `android.R.id.content` puts the fragment over
        // the whole page instead of inside the app area.
        fm.beginTransaction().replace(if (inSwitcher) R.id.landing_page_fragment_container else android.R.id.content, f).commitNow()
        return f
    }

    @Test
    fun unreachedScreensOpenAndAct() {
        startAndLogIn("manager", "Manager1!")
        val landing = followTo(LandingPageActivity::class.java)
        // `host(inSwitcher = true)` needs both the switcher's child fragment manager and its
        // container view, so it cannot run before this.
        waitFor { landing.supportFragmentManager.fragments.any { it is SwitcherFragment && it.view != null } }

        // to-do list: the property's work orders; a refresh shows a new one; a tap opens it as a web form
        val todo = host(landing, ToDoFragment.newInstance(), inSwitcher = true)
        val list = todo.view!!.findViewById<RecyclerView>(R.id.todo_list)
        // Two rows come from the work orders the portal holds at the start.
        waitFor { list.childCount == 2 }
        // a to-do's time comes in UTC and shows in the device's zone
        val deviceZone = TimeZone.getDefault()
        // Tokyo is UTC+9 with no daylight saving, so 07:45 UTC must show as 16:45 in the device's
        // time format. This only works if the stored string is read as UTC and not as local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            assertEquals(DateFormat.getTimeFormat(landing).format(Date.from(Instant.parse("2026-12-18T07:45:00Z"))),
                ToDo(1, 1, "", "", "2026-12-18 07:45:00", "", "").getFormattedTime(landing))
        } finally { TimeZone.setDefault(deviceZone) }
        list.getChildAt(0).performLongClick()
        assertTrue(shownTexts(list.getChildAt(0)).contains("Room 512 shower drains slowly"))
        // The copy and add run under the data object's monitor, so code that locks the same object
        // never sees a half-built array.
        synchronized(Portal.server.data()) {
            val orders = Portal.server.data().getAsJsonArray("workorders")
            // The copy of the second order keeps its other fields but gets id 9. It then shows as
            // the first row, and id 9 is why the intent below asks for `workorder.php?id=9`.
            orders.add(orders[1].deepCopy().asJsonObject.apply { addProperty("id", 9); addProperty("discription", "Door 204 sticks") })
        }
        Thread.sleep(1100)  // the app keeps an answer for a second
        todo.onRefresh()
        waitFor { list.childCount == 3 }
        list.getChildAt(0).performLongClick()
        assertTrue(shownTexts(list.getChildAt(0)).contains("Door 204 sticks"))
        list.getChildAt(0).performClick()
        assertEquals("tasks/workorder.php?id=9", nextStartedIntent()!!.getStringExtra("EXT_POST_VAL"))

        // a refresh once the work orders are gone empties the list
        val orders = Portal.server.data().getAsJsonArray("workorders")
        // A deep copy is taken before the array is emptied, so the same orders can be put back
        // once the empty-list check is done.
        val saved = synchronized(Portal.server.data()) { orders.deepCopy().also { while (orders.size() > 0) orders.remove(0) } }
        Thread.sleep(1100)  // the app keeps an answer for a second
        todo.onRefresh()
        waitFor { "Nothing on your to-do list is due today." in shownTexts(todo.view!!) }
        assertEquals(0, todo.view!!.findViewById<RecyclerView>(R.id.todo_list).adapter!!.itemCount)
        // The orders must be put back here, because the late-answer checks below wait for a
        // non-empty adapter.
        synchronized(Portal.server.data()) { orders.addAll(saved) }

        // an answer, or a failure, that comes after another screen replaced the list's view
        val fm = todo.parentFragmentManager
        fun coverAndWait() {
            fm.beginTransaction().replace(R.id.landing_page_fragment_container, Fragment()).addToBackStack(null).commit()
            fm.executePendingTransactions()
            assertNull(todo.view)
            val start = System.currentTimeMillis()
            waitFor { System.currentTimeMillis() - start > 2000 }
        }
        // This wait gets past the cache window again, so this refresh goes to the server instead
        // of using the answer that emptied and refilled the list.
        Thread.sleep(1100)
        todo.onRefresh()
        coverAndWait()
        // Popping rebuilds the list's view, and the next wait proves the rebuilt view fills from a
        // fresh answer.
        fm.popBackStackImmediate()
        waitFor { todo.view!!.findViewById<RecyclerView>(R.id.todo_list).adapter!!.itemCount > 0 }
        // The second refresh has to go to this endpoint so its failure, not an answer, arrives
        // while the view is covered. `pointAppAtPortal` follows before the pop, so the later
        // screens talk to the portal again.
        myPrefs.apiEndPoint = "http://127.0.0.1:9/v1/"
        todo.onRefresh()
        coverAndWait()
        pointAppAtPortal()
        fm.popBackStackImmediate()

        // a work order's page: its photos at the screen's width; a photo opens full screen; the menu opens the edit form
        val order = WorkOrder(9, 8, "Work order", "Door 204 sticks", "2026-01-05 09:00:00", "", "", arrayListOf("${Portal.server.baseUrl()}a.jpg", "${Portal.server.baseUrl()}b.jpg"))
        val task = launch(Intent(app, TaskActivity::class.java).putExtra("TODO", Gson().toJson(order)))
        assertTrue(texts(task).containsAll(listOf("Work order", "2026-01-05 09:00:00")))
        val photos = task.findViewById<RecyclerView>(R.id.task_imageGallery)
        waitFor { photos.childCount > 0 && photos.getChildAt(0).width > 0 }
        // Each photo row is expected to span the full display width, and the full-screen pager
        // below checks the same.
        assertEquals(task.resources.displayMetrics.widthPixels, photos.getChildAt(0).width)
        photos.getChildAt(0).performClick()
        val full = launch(nextStartedIntent()!!)
        val pages = full.findViewById<RecyclerView>(R.id.gallery_recyclerView)
        waitFor { pages.childCount > 0 && pages.getChildAt(0).width > 0 }
        assertEquals(full.resources.displayMetrics.widthPixels, pages.getChildAt(0).width)
        full.findViewById<View>(R.id.close_imageButton).performClick()
        // The close button only finishes the full-screen activity; it does not start another.
        assertTrue(full.isFinishing)
        task.findViewById<View>(R.id.ellipsis_imageButton).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The test calls the popup's click listener directly with the edit item, because
        // Robolectric does not show the menu.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_edit))
        val edit = launch(nextStartedIntent()!!)
        assertTrue(texts(edit).contains("Edit work order"))
        edit.findViewById<View>(R.id.selectIssue_layoutButton).performClick()
        // List positions start at 0, so clicking position 2 picks the third entry, which is why
        // "Issue 3" is expected.
        ShadowAlertDialog.getLatestAlertDialog().listView.let { it.performItemClick(it, 2, 2) }
        assertTrue(texts(edit).contains("Issue 3"))

        // location and room picker: a location adds its rooms page
        val picker = launch(Intent(app, SwipeWorkOrderActivity::class.java))
        // Five locations come from the portal. The `?.` lets the wait keep polling while the list
        // is not yet inflated.
        waitFor { picker.findViewById<ListView>(R.id.location_list)?.childCount == 5 }
        val locations = picker.findViewById<ListView>(R.id.location_list)
        locations.performItemClick(locations.getChildAt(0), 0, 0)
        // Choosing a location must both add the rooms page and move the pager to it (index 1), so
        // both conditions are checked together.
        waitFor { picker.findViewById<ViewPager>(R.id.landingFragment_viewPager).currentItem == 1 && texts(picker).containsAll(listOf("GUEST_ROOM", "Room: 1")) }

        // barcode scanner: the camera page's decoder hands over a QR code with a web address
        val scanner = host(landing, BarcodeMainFragment.newInstance())
        waitFor { scanner.childFragmentManager.fragments.any { it is BarcodeCameraFragment && it.isResumed } }
        val camera = scanner.childFragmentManager.fragments.first { it is BarcodeCameraFragment } as BarcodeCameraFragment
        // Calls the decoder's result handler directly with a QR result that has no raw bytes or
        // points, as if the camera had read a code.
        camera.handleResult(Result("https://harborview.example/menu", null, null, BarcodeFormat.QR_CODE))
        waitFor { shownTexts(scanner.view!!).contains("QR_CODE: https://harborview.example/menu") }
        val browser = nextStartedIntent()!!
        // Comparing the pair checks the action and the address in one assertion, and a failure
        // shows both values.
        assertEquals(Intent.ACTION_VIEW to "https://harborview.example/menu", browser.action to browser.dataString)
        // the camera rests while the result shows, and a new scan wakes it
        assertFalse(camera.isResumed)
        scanner.startNewScan()
        waitFor { camera.isResumed }
        // another screen over the scanner, then back: its rebuilt view shows the next scan
        landing.supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        landing.supportFragmentManager.executePendingTransactions()
        // The back-stack round trip rebuilds the scanner's view. The test still holds the same
        // `camera` instance, so that fragment must resume again and the new result must reach the
        // rebuilt view.
        landing.supportFragmentManager.popBackStackImmediate()
        waitFor { camera.isResumed }
        // This text is not a web address, and no intent is checked after it.
        camera.handleResult(Result("ROOM-512", null, null, BarcodeFormat.QR_CODE))
        waitFor { shownTexts(scanner.view!!).contains("QR_CODE: ROOM-512") }

        // messages and notification panel
        val messages = host(landing, MessagesFragment.newInstance()).view!!.findViewById<RecyclerView>(R.id.list)
        waitFor { messages.childCount > 0 }
        // 25 rows in the adapter, though fewer may be laid out as children.
        assertEquals(25, messages.adapter!!.itemCount)
        val notifications = host(landing, NotificationFragment.newInstance())
        notifications.onRefresh()
        waitFor { shownTexts(notifications.view!!).contains("Lakeside Inn  |  Just now") }
        assertEquals(3, notifications.view!!.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)

        // photo booth: the gallery lists the MediaStore's images; the shutter saves a photo and returns to the gallery
        Robolectric.setupContentProvider(MediaImages::class.java, MediaStore.AUTHORITY)
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A real one-byte file is written so the stored path points at something that exists.
        app.contentResolver.insert(images, ContentValues().apply { put(MediaStore.Images.Media.DATA, File(app.filesDir, "lobby.jpg").apply { writeBytes(byteArrayOf(1)) }.path) })
        val booth = launch(Intent(app, CameraMainActivity::class.java))
        waitFor { booth.findViewById<RecyclerView>(R.id.gallery_recyclerView)?.adapter?.itemCount == 1 }
        val gallery = booth.findViewById<RecyclerView>(R.id.gallery_recyclerView)
        // Selects tab 1 before pressing the shutter. The pager returning to page 0 is the sign
        // that the photo was saved.
        booth.findViewById<TabLayout>(R.id.bottom_tabs).getTabAt(1)!!.select()
        booth.findViewById<View>(R.id.camera_imageButton).performClick()
        val pager = booth.findViewById<ViewPager>(R.id.view_pager)
        waitFor { pager.currentItem == 0 }
        // The scan broadcast carries the saved file's path, which is the only way this test learns
        // the name the booth chose.
        val scan = shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertTrue(File(scan.data!!.path!!).run { exists() && name.startsWith("EvvoniaPhotoBooth_") })
        // The provider only knows what is inserted, so this insert is what brings the gallery
        // count from 1 to 2.
        app.contentResolver.insert(images, ContentValues().apply { put(MediaStore.Images.Media.DATA, scan.data!!.path) })  // the media scanner
        waitFor { gallery.adapter!!.itemCount == 2 }
        // recreated by the system (e.g. turned), the booth's gallery still follows the MediaStore
        val boothState = Bundle()
        // A separate activity is built so its saved state can be handed to a fresh one, the way
        // the system recreates an activity.
        val shown = Robolectric.buildActivity(CameraMainActivity::class.java, booth.intent).setup()
        waitFor { shown.get().findViewById<RecyclerView>(R.id.gallery_recyclerView) != null }
        shown.pause().saveInstanceState(boothState).stop().destroy()
        val turned = Robolectric.buildActivity(CameraMainActivity::class.java, booth.intent).setup(boothState).get()
        waitFor { turned.findViewById<ViewPager>(R.id.view_pager).width > 0 }
        app.contentResolver.insert(images, ContentValues().apply { put(MediaStore.Images.Media.DATA, File(app.filesDir, "pool.jpg").apply { writeBytes(byteArrayOf(1)) }.path) })
        // Count 3 is lobby.jpg, the booth's photo and pool.jpg. Reaching it proves the recreated
        // activity observes the MediaStore, not just its restored list.
        waitFor { turned.findViewById<RecyclerView>(R.id.gallery_recyclerView).adapter!!.itemCount == 3 }

        // comments: the thread passed in shows; send clears the box
        val thread = Gson().toJson(arrayListOf(CommentEntry(1, "Alex", "Morgan", "", "Towels delivered to 512", Date(), null)))
        // The comment thread comes in as a Gson JSON list under `COMMENTS_REF`.
        val comments = launch(Intent(app, CommentActivity::class.java).putExtra(CommentActivity.COMMENTS_REF, thread))
        waitFor { texts(comments).contains("Towels delivered to 512") }
        comments.findViewById<EditText>(R.id.comment_editText).setText("Thanks")
        comments.findViewById<View>(R.id.send_imageButton).performClick()
        assertEquals("", comments.findViewById<EditText>(R.id.comment_editText).text.toString())

        // search box: the erase button clears the text and hides itself
        val search = launch(Intent(app, SearchActivity::class.java))
        search.findViewById<EditText>(R.id.search_editText).setText("room")
        search.findViewById<View>(R.id.searchErase_imageView).performClick()
        assertEquals("", search.findViewById<EditText>(R.id.search_editText).text.toString())
        // INVISIBLE rather than GONE is expected, so the erase button keeps its space.
        assertEquals(View.INVISIBLE, search.findViewById<View>(R.id.searchErase_imageView).visibility)

        // swipe-away container: opens on page 1; back slides to page 0, which closes it
        val swipe = launch(Intent(app, SwipeLeftRightActivity::class.java))
        assertEquals(1, swipe.findViewById<ViewPager>(R.id.view_pager).currentItem)
        swipe.onBackPressed()
        // Closing happens after the slide to page 0, so it is waited for rather than asserted at
        // once.
        waitFor { swipe.isFinishing }

        // app grid: the session's apps; a tap picks one and answers RESULT_OK
        val apps = launch(Intent(app, AppsActivity::class.java))
        val grid = apps.findViewById<GridView>(R.id.app_gridView)
        waitFor { grid.childCount > 0 }
        // Finds the grid position whose tile shows "Directory". The same index serves as the child
        // and the position, which holds while every tile is laid out from position 0.
        val directory = (0 until grid.childCount).first { "Directory" in shownTexts(grid.getChildAt(it)) }
        grid.performItemClick(grid.getChildAt(directory), directory, 0)
        // The click must store that tile's app id in prefs as well as set RESULT_OK.
        assertEquals(26, myPrefs.userSelectedApp)
        assertEquals(Activity.RESULT_OK, shadowOf(apps).resultCode)
    }

    /** The device's MediaStore images table, as far as the gallery reads it. */
    class MediaImages : ContentProvider() {
        /**
         * Paths in insert order. A row's `_ID` is its 1-based position, so nothing is ever deleted
         * or reordered.
         */
        private val paths = ArrayList<String>()
        override fun onCreate() = true
        override fun insert(uri: Uri, v: ContentValues?): Uri {
            // `v!!` means an insert without values throws instead of adding an empty row.
            paths += v!!.getAsString(MediaStore.Images.Media.DATA)
            // Notifying the change is what makes an observing gallery query again after each
            // insert.
            context!!.contentResolver.notifyChange(uri, null)
            // The third insert, for example, returns the images URI with "/3" appended, which
            // matches that row's `_ID`.
            return Uri.withAppendedPath(uri, "${paths.size}")
        }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            // With no projection, the cursor has the `_ID` and `DATA` columns.
            val columns = p ?: arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)
            return MatrixCursor(columns).apply {
                if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    // Only the exact external-images URI returns rows, and selection and sort
                    // order are ignored. Any column other than `DATA` gets the id, so the second
                    // path yields `[2, path]` for `[_ID, DATA]`.
                    paths.forEachIndexed { i, path -> addRow(columns.map { if (it == MediaStore.Images.Media.DATA) path else i + 1L }) }
            }
        }
        /**
         * No MIME type is reported, and delete and update change 0 rows, so only insert and query
         * affect what the gallery sees.
         */
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
