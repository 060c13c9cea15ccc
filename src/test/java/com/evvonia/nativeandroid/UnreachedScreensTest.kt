package com.evvonia.nativeandroid

import android.app.Activity
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.app_barcode.BarcodeCameraFragment
import com.evvonia.nativeandroid.app_barcode.BarcodeMainFragment
import com.evvonia.nativeandroid.app_todo.SwipeWorkOrderActivity
import com.evvonia.nativeandroid.app_todo.TaskNewEditActivity
import com.evvonia.nativeandroid.app_todo.TodoFullScreenImageActivity
import com.evvonia.nativeandroid.comp_messages.MessagesFragment
import com.evvonia.nativeandroid.comp_notification_panel.NotificationFragment
import com.evvonia.nativeandroid.comp_photo_upload.CameraMainActivity
import com.evvonia.nativeandroid.misc_activities.AppsActivity
import com.evvonia.nativeandroid.misc_activities.CommentActivity
import com.evvonia.nativeandroid.misc_activities.SearchActivity
import com.evvonia.nativeandroid.misc_activities.SwipeLeftRightActivity
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import java.io.File
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evvonia.nativeandroid.app_todo.TaskActivity
import com.evvonia.nativeandroid.app_todo.ToDoFragment
import com.evvonia.nativeandroid.misc_fragments.SwitcherFragment
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnreachedScreensTest {
    private fun landing(): LandingPageActivity {
        if (landing == null) { startAndLogIn("manager", "Manager1!"); landing = followTo(LandingPageActivity::class.java) }
        return landing!!
    }

    private fun host(f: Fragment, switcher: Boolean = false): Fragment {
        val a = landing()
        waitFor { a.supportFragmentManager.fragments.any { it is SwitcherFragment && it.view != null } }
        val fm = if (switcher) a.supportFragmentManager.fragments.first { it is SwitcherFragment }.childFragmentManager else a.supportFragmentManager
        fm.beginTransaction().replace(if (switcher) R.id.landing_page_fragment_container else android.R.id.content, f).commitNow()
        return f
    }

    @Test fun todoListAndTask() {
        val f = host(ToDoFragment.newInstance(), switcher = true)
        val list = f.view!!.findViewById<RecyclerView>(R.id.todo_list)
        waitFor { list.adapter!!.itemCount == 2 }
        waitFor { shownTexts(list).contains("Room 512 shower drains slowly") }
        // refresh shows a new work order
        (Portal.server.data().getAsJsonArray("workorders")).add(Gson().toJsonTree(mapOf("id" to 9, "property_id" to 1, "discription" to "Fix door", "startdate" to "2026-01-01 09:00:00")))
        (f as ToDoFragment).onRefresh()
        waitFor { list.adapter!!.itemCount == 3 }
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val web = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("tasks/workorder.php?id=9", web.getStringExtra("EXT_POST_VAL"))

        val todo = "{\"id\":9,\"category\":8,\"title\":\"Work order\",\"description\":\"Fix door\",\"createdDate\":\"2026-01-01 09:00:00\",\"icon1_url\":\"\",\"icon2_url\":\"\",\"todo_images\":[\"http://x/1.jpg\",\"http://x/2.jpg\"]}"
        val task = launch(Intent(RuntimeEnvironment.getApplication(), TaskActivity::class.java).putExtra("TODO", todo))
        assertTrue(shownTexts(task.window.decorView).contains("Work order"))
        val gallery = task.findViewById<RecyclerView>(R.id.task_imageGallery)
        assertEquals(2, gallery.adapter!!.itemCount)
        waitFor { gallery.childCount > 0 }
        assertEquals(task.resources.displayMetrics.widthPixels, gallery.getChildAt(0).layoutParams.width)
    }

    @Test fun barcode() {
        val f = host(BarcodeMainFragment.newInstance()) as BarcodeMainFragment
        val cam = f.childFragmentManager.fragments.first { it is BarcodeCameraFragment } as BarcodeCameraFragment
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        cam.handleResult(Result("https://example.com/x", null, null, BarcodeFormat.QR_CODE))
        waitFor { shownTexts(f.view!!).contains("QR_CODE: https://example.com/x") }
        val web = nextStartedIntent()!!
        assertEquals(Intent.ACTION_VIEW to "https://example.com/x", web.action to web.dataString)
    }

    @Test fun photoBooth() {
        landing()
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "p1.jpg").apply { writeBytes(byteArrayOf(1)) }
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        app.contentResolver.insert(uri, ContentValues().apply { put(MediaStore.Images.Media.DATA, file.path) })
        val a = launch(Intent(app, CameraMainActivity::class.java))
        val pager = a.findViewById<ViewPager>(R.id.view_pager)
        val gallery = a.findViewById<RecyclerView>(R.id.gallery_recyclerView)
        waitFor { gallery.adapter!!.itemCount == 1 }
        pager.currentItem = 1
        val shots = EvvoniaConfig.STORAGE_DIR_FILE.listFiles()?.size ?: 0
        a.findViewById<View>(R.id.camera_imageButton).performClick()
        waitFor { pager.currentItem == 0 }
        assertEquals(shots + 1, EvvoniaConfig.STORAGE_DIR_FILE.listFiles()!!.size)
    }

    @Test fun lists() {
        val m = host(MessagesFragment.newInstance())
        assertTrue(shownTexts(m.view!!).contains("Item 1"))
        val n = host(NotificationFragment.newInstance()) as NotificationFragment
        n.onRefresh()
        val list = n.view!!.findViewById<RecyclerView>(R.id.list)
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test fun smallActivities() {
        val app = RuntimeEnvironment.getApplication()
        landing()
        val c = """[{"post_by":1,"first_name":"Alex","last_name":"Morgan","profile_img":"","comment":"Looks good","post_date":"Jan 1, 2026 9:00:00 AM","previousEntryDate":null}]"""
        val comments = launch(Intent(app, CommentActivity::class.java).putExtra(CommentActivity.COMMENTS_REF, c))
        waitFor { shownTexts(comments.window.decorView).contains("Looks good") }
        val search = launch(Intent(app, SearchActivity::class.java))
        search.findViewById<EditText>(R.id.search_editText).setText("room")
        search.findViewById<View>(R.id.searchErase_imageView).performClick()
        assertEquals("", search.findViewById<EditText>(R.id.search_editText).text.toString())
        val swipe = launch(Intent(app, SwipeLeftRightActivity::class.java))
        assertEquals(1, swipe.findViewById<ViewPager>(R.id.view_pager).currentItem)
        swipe.onBackPressed()
        waitFor { swipe.isFinishing }
        val apps = launch(Intent(app, AppsActivity::class.java))
        val grid = apps.findViewById<GridView>(R.id.app_gridView)
        waitFor { grid.adapter.count > 0 }
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(apps).resultCode)
    }

    @Test fun todoForms() {
        val app = RuntimeEnvironment.getApplication()
        landing()
        val full = launch(Intent(app, TodoFullScreenImageActivity::class.java).putStringArrayListExtra("GALLERY_URIS", arrayListOf("http://x/1.jpg", "http://x/2.jpg")).putExtra("GALLERY_POSITION", 1))
        val g = full.findViewById<RecyclerView>(R.id.gallery_recyclerView)
        waitFor { g.childCount > 0 }
        assertEquals(full.resources.displayMetrics.widthPixels, g.getChildAt(0).layoutParams.width)
        full.findViewById<View>(R.id.close_imageButton).performClick()
        assertTrue(full.isFinishing)
        val edit = launch(Intent(app, TaskNewEditActivity::class.java).putExtra("TODO_TYPE", 0).putExtra("TODO_EDIT_NEW", 0))
        assertTrue(shownTexts(edit.window.decorView).contains("Edit work order"))
        val swipe = launch(Intent(app, SwipeWorkOrderActivity::class.java))
        assertTrue(shownTexts(swipe.window.decorView).contains("Guest room"))
        val locations = swipe.findViewById<ListView>(R.id.location_list)
        locations.performItemClick(locations.getChildAt(0), 0, 0)
        val pages = swipe.findViewById<ViewPager>(R.id.landingFragment_viewPager)
        waitFor { pages.currentItem == 1 && shownTexts(pages).contains("Room: 1") }
    }

    /** MediaStore's images table, as far as the gallery reads it. */
    class Media : ContentProvider() {
        private val rows = ArrayList<String>()
        override fun onCreate() = true
        override fun insert(uri: Uri, v: ContentValues?): Uri { rows.add(v!!.getAsString(MediaStore.Images.Media.DATA)); context!!.contentResolver.notifyChange(uri, null); return Uri.withAppendedPath(uri, "${rows.size}") }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = MatrixCursor(p).apply {
            if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) rows.forEachIndexed { i, path -> addRow(p!!.map { if (it == MediaStore.Images.Media.DATA) path else i + 1L }) } }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object { var landing: LandingPageActivity? = null }
}
