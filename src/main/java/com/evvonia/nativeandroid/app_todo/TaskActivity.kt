package com.evvonia.nativeandroid.app_todo

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.GsonBuilder
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.GalleryPagerDecoration
import com.evvonia.nativeandroid.helpers.GalleryWithDotsAdapter
import com.evvonia.nativeandroid.models.ToDo
import com.evvonia.nativeandroid.models.WorkOrder
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.TodoConfig
import com.evvonia.nativeandroid.views.EvvoniaActivity

class TaskActivity : EvvoniaActivity(), View.OnClickListener,
        PopupMenu.OnMenuItemClickListener
{
    // Created in init after the click listeners are attached, but within the same synchronous
    // call, so the overflow button cannot be tapped before the menu exists.
    private lateinit var popupMenu: PopupMenu
    // Set by the category branch in init. If the category matches none of the three cases it stays
    // 0, a fully transparent colour int, and the toolbar, scrim and status bar are tinted with
    // that.
    private var primColor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task)
    }

    // init runs here rather than in onCreate, after onStart and any state restore have finished,
    // when the layout inflated in onCreate is already in place.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // The JSON is always decoded as a WorkOrder, whatever its category, and that is what lets
        // the work-order branch below cast it back.
        val toDo: ToDo = GsonBuilder().serializeNulls().create().fromJson(intent.getStringExtra("TODO"), WorkOrder::class.java)

        findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ellipsis_imageButton).setOnClickListener(this)

        // Each recognised category sets both the toolbar title and primColor. An unmatched
        // category leaves the title as the layout defines it.
        when (toDo.category) {
            TodoConfig.CATEGORY_TASKS -> {
                findViewById<TextView>(R.id.toolbarText_textView).text = "Tasks"
                primColor = ContextCompat.getColor(this, R.color.Green_20)
            }
            TodoConfig.CATEGORY_REQUEST -> {
                findViewById<TextView>(R.id.toolbarText_textView).text = "Requests"
                primColor = ContextCompat.getColor(this, R.color.Red_30)
            }
            TodoConfig.CATEGORY_WORK_ORDER -> {
                findViewById<TextView>(R.id.toolbarText_textView).text = "Work order"
                primColor = ContextCompat.getColor(this, R.color.Yellow_40)

                // This cast succeeds because the object was decoded as WorkOrder at the top of
                // init.
                val hasImages: ArrayList<String> = (toDo as WorkOrder).todo_images

                // check if images to display
                if (hasImages.isNotEmpty()) {
                    // Called only after primColor is assigned in this branch, since the gallery
                    // adapter is built with that colour.
                    loadGallery(hasImages)
                    findViewById<RecyclerView>(R.id.task_imageGallery).visibility = View.VISIBLE
                }
            }
        }

        // The expanded background and the collapsed content scrim get the same colour, so the
        // toolbar looks the same at any scroll position.
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setBackgroundColor(primColor)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrimColor(primColor)
        window.statusBarColor = primColor

        popupMenu = PopupMenu(this, findViewById<ImageButton>(R.id.ellipsis_imageButton))
        popupMenu.setOnMenuItemClickListener(this)
        val inflater: MenuInflater = popupMenu.menuInflater
        inflater.inflate(R.menu.todo_view_menu, popupMenu.menu)

        // The detail views are filled last, once the toolbar, colours and menu are ready.
        setUpTaskView(toDo)
    }

    private fun setUpTaskView(toDo: ToDo) {
        findViewById<TextView>(R.id.date_textView).text = toDo.createdDate
        findViewById<TextView>(R.id.title_textView).text = toDo.title
        findViewById<TextView>(R.id.property_textView).text = "Lakeside Suites"
        findViewById<TextView>(R.id.guestRequested_textView).text = "Guest Room"
        findViewById<TextView>(R.id.location2_textView).text = "103"
        findViewById<TextView>(R.id.priority_textView).text = "Guest-Requested - High Priority"

        // Section 1
        findViewById<TextView>(R.id.location_header).text = "DETAILS"
        val section1 = findViewById<LinearLayout>(R.id.task_section1)
        findViewById<TextView>(R.id.dueDate_textView).text = "Due Feb 15, 2017 5:00pm"
        findViewById<TextView>(R.id.assigned_textView).text = "Assigned to Engineering"
        findViewById<TextView>(R.id.description_textView).text = "This is a dummy text for the description to go in, " +
                "Blah blah bloop poop ya ya cha cha chachahca cakhjfksd"
        // more info
        val divider1 = findViewById<View>(R.id.divider_section1)
        val moreInfo1 = findViewById<LinearLayout>(R.id.section1_moreInfo)
        val serial: TextView = findViewById<TextView>(R.id.serialLabel_textView)
        findViewById<TextView>(R.id.serialDisplay_textView).text = "4565458464"
        val brand: TextView = findViewById<TextView>(R.id.brandLabel_textView)
        findViewById<TextView>(R.id.brandDisplay_textView).text = "Kenway"
        findViewById<TextView>(R.id.modelDisplay_textView).text = "Abjf64565"
        // guest info
        findViewById<TextView>(R.id.details_header).text = "GUEST INFO"
        val guestName: TextView = findViewById<TextView>(R.id.guestName_textView)
        guestName.text = "Alex Morgan"
        val guestLoyalty: TextView = findViewById<TextView>(R.id.guestLoyalty_textView)
        guestLoyalty.text = "Loyalty #345789"
        val guestNumber: TextView = findViewById<TextView>(R.id.guestNumber_textView)
        guestNumber.text = "123-123-1324"
        val guestEmail: TextView = findViewById<TextView>(R.id.guestEmail_textView)
        guestEmail.text = "guest@mail.example"
        val checkInLabel: TextView = findViewById<TextView>(R.id.checkInLabel_textView)
        checkInLabel.text = "Check-In/Out:"
        val checkInDisplay: TextView = findViewById<TextView>(R.id.checkInDisplay_textView)
        checkInDisplay.text = "Feb 4-7, 2017"

        // Section 3 will be hidden
        findViewById<TextView>(R.id.taskHeader_section3).visibility = View.GONE
        findViewById<ListView>(R.id.relatedTicket_listView).visibility = View.GONE

        // Section 4
        findViewById<TextView>(R.id.taskHeader_section4).text = "NOTES"
        val notesListView = findViewById<ListView>(R.id.notes_listView)
        // Only section 4's divider is hidden. The notes list, comment field and post button are
        // left as the layout defines them.
        findViewById<View>(R.id.divider_section4).visibility = View.GONE
        val comment = findViewById<EditText>(R.id.comment_editText)
        val postButton = findViewById<TextView>(R.id.postComment_button)

        // Pause and complete buttons
        findViewById<RelativeLayout>(R.id.pause_button).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.complete_button).setOnClickListener(this)
    }

    // Builds the image strip as a pager that shows one image at a time. Pages are sized from a
    // panel height and the screen width, separated by an item decoration, and snapped so scrolling
    // always stops on a whole page.
    private fun loadGallery(galleryImages: ArrayList<String>) {
        findViewById<RecyclerView>(R.id.task_imageGallery).visibility = View.VISIBLE

        /* ... horizontal scroller ...
        * panel height depends on the layout variant tag:
        * "default" -> 225dp, otherwise -> 325dp */
        val displayMetrics = DisplayMetrics()
        // The widthPixels read from these metrics is handed to the adapter as its width value.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        var panel_height: Float = 0f
        // Example at density 2.0: the "default" tag gives 225dp, which the conversion below turns
        // into 450px. Any other tag gives 325dp, which becomes 650px.
        if (findViewById<CoordinatorLayout>(R.id.coordinator_layout).tag == "default") panel_height = 225f
        else panel_height = 325f
        /* set layout (linear)*/
        val lm = LinearLayoutManager(this.applicationContext, LinearLayoutManager.HORIZONTAL, false)
        lm.isSmoothScrollbarEnabled = true
        findViewById<RecyclerView>(R.id.task_imageGallery).isHorizontalScrollBarEnabled = false
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        findViewById<RecyclerView>(R.id.task_imageGallery).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.task_imageGallery).layoutManager = lm
        /* set adapter */
        findViewById<RecyclerView>(R.id.task_imageGallery).adapter = GalleryWithDotsAdapter(
                this,
                galleryImages,
                R.layout.component_gallery_with_dots,
                primColor,
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, panel_height, this.resources.displayMetrics)),
                displayMetrics.widthPixels,
                true
        )
        // The decoration receives 5dp converted to pixels as a float, for example 10f at density
        // 2.0.
        findViewById<RecyclerView>(R.id.task_imageGallery).addItemDecoration(
                GalleryPagerDecoration(
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                5f,
                                this.resources.displayMetrics
                        )
                )
        )
        /* snap helper */
        val snap = PagerSnapHelper()
        // PagerSnapHelper settles every fling or drag on a single centred item, which gives the
        // gallery its page-by-page behaviour.
        snap.attachToRecyclerView(findViewById<RecyclerView>(R.id.task_imageGallery))
    }

    override fun onClick(view: View) {
        // Vibrates on every click, including clicks on views that match neither branch below.
        GlobalUI.defaultVibrate(this)

        when (view.id) {
            com.evvonia.R.id.close_imageButton -> onBackPressed()

            com.evvonia.R.id.ellipsis_imageButton -> { popupMenu.show() }
        }
    }

    // Returns false in every case, including after starting the editor, so the menu event is
    // always reported as not consumed.
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_edit -> {
                val todoNewEditIntent = Intent(this, TaskNewEditActivity::class.java).apply {
                    putExtra("TODO_TYPE", 0)
                    putExtra("TODO_EDIT_NEW", 0)
                }
                startActivity(todoNewEditIntent)

                return false
            }

            else -> return false
        }
    }

}
