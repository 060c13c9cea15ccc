/*
 * Shows one desk log entry as two swipeable pages, details and comments, backed by a
 * LogEntryViewModel that holds the loaded log, the toolbar state and the change flags. onCreate
 * builds the pager adapter and the view model, and onPostCreate then calls init. init wires the
 * gestures, status bar padding, refresh spinner, comment box, tabs, app bar and pager. It then
 * reads the log id and entry reference from the launching intent and loads the log if none is held
 * yet. The view model's loading state drives the spinner, the headline and the comment tab title.
 * Every way out of the screen first sets a result telling the caller what changed.
 */
package com.evvonia.nativeandroid.app_desk_logs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.DeskLog
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.view_models.LogEntryViewModel
import com.evvonia.nativeandroid.views.EvvoniaActivity

import java.io.Serializable

class LogEntryActivity : EvvoniaActivity(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {


    /**
     * Intent extra keys. DESKLOG_ID_KEY and DESKLOG_ENTRY_REFERENCE are read from the launching
     * intent. The ID, LIST_POSITION, READ_STATE and ADDED_COMMENTS keys are written into the
     * result intent.
     */
    companion object {
        const val TAG = "DESKLOG_ENTRY_ACTIVITY"
        const val DESKLOG_ID_KEY = "DESKLOG_ID_KEY"
        const val DESKLOG_ENTRY_REFERENCE = "DESKLOG_ENTRY_REFERENCE"
        const val LIST_POSITION = "LIST_POSITION"
        const val DESKLOG_READ_STATE = "DESKLOG_READ_STATE"
        const val DESKLOG_ADDED_COMMENTS = "DESKLOG_ADDED_COMMENTS"
    }


    /**
     * Scoped to this activity through ViewModelProviders.of(this), so it outlives configuration
     * changes. That is why init only refreshes when deskLog has no value yet.
     */
    private lateinit var viewModel: LogEntryViewModel

    private lateinit var entryTabAdapter: EntryTabAdapter



    /**
     * Stays null until init runs in onPostCreate. Until then both touch overrides fall back to the
     * default handling.
     */
    private var gestureDetector: GestureDetector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_entry)
        findViewById<TextView>(R.id.toolbarText_textView).text = getString(R.string.HC_DESK_LOG)
        entryTabAdapter = EntryTabAdapter(supportFragmentManager)
        viewModel = ViewModelProviders.of(this).get(LogEntryViewModel::class.java)
    }

    /**
     * init runs here rather than in onCreate because it needs the content view and viewModel that
     * onCreate sets up first.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    override fun onResume() {
        super.onResume()
        viewModel.initNetworkCallback(true)
        viewModel.isThereCommentsToSend()
    }

    /**
     * Unregisters before super.onPause, pairing with the registration in onResume so the callback
     * is only active while the screen is in front.
     */
    override fun onPause() {
        viewModel.initNetworkCallback(false)
        super.onPause()
    }

    private fun init() {
        // A right swipe on the details page closes the entry
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            private val SWIPE_MIN_DISTANCE = 120
            private val SWIPE_MAX_OFF_PATH = 250
            private val SWIPE_THRESHOLD_VELOCITY = 200
            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // A fling drifting more than 250 px vertically is not treated as a horizontal
                // swipe. For example, 300 px right with 260 px down returns false.
                if (Math.abs(e1.y - e2.y) > SWIPE_MAX_OFF_PATH) return false
                // Needs a rightward move over 120 px, a horizontal speed over 200 px/s and the
                // details page showing. For example, 150 px at 500 px/s on page 0 closes the
                // screen. The same fling on the comments page returns false, so the pager handles
                // it instead.
                if (e2.x - e1.x > SWIPE_MIN_DISTANCE &&
                    Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY &&
                    findViewById<ViewPager>(R.id.logEntry_viewPager).currentItem == 0
                ) {
                    // The result is set before finish so the caller receives it.
                    putIntentExtras()
                    finish()
                    overridePendingTransition(R.animator.refresh_enter, R.animator.lr_exit_end)
                    return true

                }
                return false
            }
        })

        // LAYOUT_FULLSCREEN lets content draw under the status bar, so the root is padded by the
        // status bar height below. If the dimension id is not found, the padding is 0.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeightValue = if (id > 0) resources.getDimensionPixelSize(id) else 0
        findViewById<RelativeLayout>(R.id.layout).setPadding(0, statusBarHeightValue, 0, 0)

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setColorSchemeResources(R.color.Green_20)
            setOnRefreshListener(this@LogEntryActivity)
            // The spinner travels from 0 dp to 40 dp, converted to pixels. At density 3.0 that is
            // 0 and 120 px.
            setProgressViewOffset(
                false,
                Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 0f,
                        this.resources.displayMetrics
                    )
                ),
                Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 40f,
                        this.resources.displayMetrics
                    )
                )
            )
        }

        // Send starts disabled. The watcher re-checks it on every edit, so whitespace-only text
        // keeps it off. The clear after sending also turns it off again through this watcher.
        findViewById<ImageButton>(R.id.send_imageButton).isEnabled = false
        findViewById<EditText>(R.id.comment_editText).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<ImageButton>(R.id.send_imageButton).isEnabled =
                    !findViewById<EditText>(R.id.comment_editText).text.isBlank()

            }
        })

        findViewById<ImageView>(R.id.back_imageButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.send_imageButton).setOnClickListener(this)

        val tabLayout = findViewById<TabLayout>(R.id.logs_tabLayout)
        tabLayout.setupWithViewPager(findViewById(R.id.logEntry_viewPager), true)
        tabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            // Tapping the current tab toggles the app bar: it collapses when expanded and expands
            // when collapsed, animated.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                findViewById<AppBarLayout>(R.id.customToolbar_View).setExpanded(
                    !viewModel.toolbarExpanded,
                    true
                )
            }

            // Reaches into the TabLayout's own children. Child 0 is the tab strip, the tab view
            // sits at the tab's position, and its child 1 is used as the title. Unselected titles
            // get normal Lato and selected ones bold, so this depends on that child layout.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {

                    val tabLayoutView = findViewById<TabLayout>(R.id.logs_tabLayout)
                    val viewGroup = tabLayoutView.getChildAt(0) as ViewGroup
                    val tabView = viewGroup.getChildAt(it.position) as LinearLayout
                    val tabTextView = tabView.getChildAt(1) as TextView
                    tabTextView.setTypeface(GlobalUI.getLato(tabLayout.context), Typeface.NORMAL)
                }

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    // Keeps the pager on the tab that was picked.
                    findViewById<ViewPager>(R.id.logEntry_viewPager).currentItem = it.position

                    val tabLayoutView = findViewById<TabLayout>(R.id.logs_tabLayout)
                    val viewGroup = tabLayoutView.getChildAt(0) as ViewGroup
                    val tabView = viewGroup.getChildAt(it.position) as LinearLayout
                    val tabTextView = tabView.getChildAt(1) as TextView
                    tabTextView.setTypeface(GlobalUI.getLato(tabLayout.context), Typeface.BOLD)
                }
            }
        })

        // The bar counts as expanded while it has collapsed less than 75% of its scroll range.
        // With a range of 400 the threshold is 300, so offset -250 is expanded and -320 is
        // collapsed. The title becomes the generic entry title when expanded and the headline when
        // collapsed. It is set only when different, since this fires on every offset change.
        findViewById<AppBarLayout>(R.id.customToolbar_View)
            .addOnOffsetChangedListener { layout, verticalOffset ->

                viewModel.toolbarExpanded =
                    Math.abs(verticalOffset) < Math.round(layout.totalScrollRange * 0.75)
                if (viewModel.toolbarExpanded && findViewById<TextView>(R.id.toolbarText_textView).text != getString(
                        R.string.HC_DESK_LOG_ENTRY
                    )
                ) {
                    findViewById<TextView>(R.id.toolbarText_textView).text =
                        getString(R.string.HC_DESK_LOG_ENTRY)
                } else if (!viewModel.toolbarExpanded && findViewById<TextView>(R.id.toolbarText_textView).text != viewModel.headLineText) {
                    findViewById<TextView>(R.id.toolbarText_textView).text =
                        viewModel.headLineText
                }
            }

        findViewById<ViewPager>(R.id.logEntry_viewPager).apply {
            adapter = entryTabAdapter
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                // Pull-to-refresh is off while a page drag is in progress, so a horizontal swipe
                // cannot start a refresh.
                override fun onPageScrollStateChanged(state: Int) {
                    this@LogEntryActivity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                        state == ViewPager.SCROLL_STATE_IDLE
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                    // While the details page still covers at least a quarter of the screen (offset
                    // 0 to 0.75), the keyboard is hidden. For example, dragging back from comments
                    // hides it at offset 0.6. windowToken here is the ViewPager's.
                    if (position == 0 && positionOffset in 0f..0.75f) {
                        val inputManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

                        inputManager?.hideSoftInputFromWindow(windowToken, 0)
                    }
                }

                // Page 0 hides the comment box and the keyboard. Page 1 shows the box only for an
                // active log and collapses the app bar to give the comments room.
                override fun onPageSelected(position: Int) {
                    when (position) {
                        0 -> {
                            this@LogEntryActivity.findViewById<LinearLayout>(R.id.comment_container).visibility =
                                View.GONE
                            val inputManager =
                                getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

                            inputManager?.hideSoftInputFromWindow(windowToken, 0)
                        }
                        1 -> {
                            if (viewModel.deskLog.value?.active == true) {
                                this@LogEntryActivity.findViewById<LinearLayout>(R.id.comment_container).visibility =
                                    View.VISIBLE
                            }
                            this@LogEntryActivity.findViewById<AppBarLayout>(R.id.customToolbar_View).setExpanded(
                                false,
                                true
                            )
                        }
                    }
                }
            })
            // The screen always opens on the details page.
            currentItem = 0
        }


        // Observed before the refresh below, so the loading state it triggers reaches
        // handleDeskLogState.
        viewModel.deskLogState.observe(
            this,
            Observer<Int> { loadingState -> handleDeskLogState(loadingState) })

        // A missing id becomes 0. putIntentExtras treats 0 as no id when only content changed.
        viewModel.logID = intent.getIntExtra(DESKLOG_ID_KEY, 0)
        viewModel.entryGSON = intent.getStringExtra(DESKLOG_ENTRY_REFERENCE)


        // Only loads when nothing is held yet, so a recreated activity reuses the log the view
        // model already has.
        if(viewModel.deskLog.value == null) {
            onRefresh()
        }

    }

    /**
     * Success assumes deskLog holds a value. It copies the headline into the view model, the
     * headline view and the toolbar, sets the comments tab (index 1) title to commentDisplay, and
     * stops the spinner. Error stops the spinner and shows a red snackbar. Loading starts the
     * spinner. Any other state is ignored.
     */
    private fun handleDeskLogState(state: Int) {
        when (state) {
            LoadingState.STATE_SUCCESS -> {
                val deskLog: DeskLog = viewModel.deskLog.value!!
                viewModel.headLineText = deskLog.headline

                findViewById<TextView>(R.id.headline_textView).text =
                    viewModel.headLineText

                findViewById<TextView>(R.id.toolbarText_textView).text =
                   viewModel.headLineText
                val tabLayout = findViewById<TabLayout>(R.id.logs_tabLayout)
                val viewGroup = tabLayout.getChildAt(0) as ViewGroup
                val tabView = viewGroup.getChildAt(1) as LinearLayout
                val tabTextView = tabView.getChildAt(1) as TextView
                tabTextView.text = viewModel.commentDisplay

                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
            LoadingState.STATE_ERROR -> {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                    findViewById<RelativeLayout>(R.id.layout),
                    getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG),
                    null,
                    true)
            }
            LoadingState.STATE_LOADING -> {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
            }
        }
    }

    override fun onClick(v: View?) {
        // Vibrates on every click before the id is checked.
        GlobalUI.defaultVibrate(this)
        when (v?.id) {

            com.evvonia.R.id.back_imageButton -> {
                putIntentExtras()
                finish()
                overridePendingTransition(R.animator.refresh_enter, R.animator.lr_exit_end)
            }
            com.evvonia.R.id.send_imageButton -> {
                // The typed text is handed to the view model first, then the box is cleared.
                viewModel.addComment(findViewById<EditText>(R.id.comment_editText).text.toString())

                findViewById<EditText>(R.id.comment_editText).text.clear()

            }
        }
    }

    /**
     * Called both by the pull gesture and by init when no log is loaded.
     */
    override fun onRefresh() {
        viewModel.refreshDeskLog()
    }

    private fun putIntentExtras() {
        // && binds tighter than ||, so this is readState || (content && logID != 0). A read-state
        // change sets a result even with id 0, while a content-only change with id 0 sets none.
        // With no result set, the caller gets the platform default of RESULT_CANCELED.
        if (viewModel.updatedReadState || viewModel.updatedContent && viewModel.logID != 0) {
            Intent().apply {
                putExtra(
                    DESKLOG_ID_KEY,
                    viewModel.logID
                )
                // Echoes the list position from the launching intent, defaulting to 0. The
                // Serializable cast selects the Serializable overload of putExtra.
                putExtra(
                    LIST_POSITION,
                    intent?.getIntExtra(LIST_POSITION, 0) as Serializable?
                )

                putExtra(
                    DESKLOG_READ_STATE,
                    viewModel.updatedReadState
                )
                putExtra(
                    DESKLOG_ADDED_COMMENTS,
                    viewModel.updatedContent
                )
                setResult(Activity.RESULT_OK, this)
            }
        }
    }

    /**
     * Every touch reaches the detector before any child, so the closing fling is seen even over
     * the pager. The event is only swallowed when the detector reports it handled, such as that
     * fling.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector?.let {
            if (it.onTouchEvent(ev)) {
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Receives only the touches that no child consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (gestureDetector) {
            null -> super.onTouchEvent(event)
            else -> gestureDetector!!.onTouchEvent(event)
        }
    }

    /**
     * From the comments page, back first returns to details. Only from the details page does it
     * set the result and close.
     */
    override fun onBackPressed() {
        if (findViewById<ViewPager>(R.id.logEntry_viewPager).currentItem != 0) {
            findViewById<ViewPager>(R.id.logEntry_viewPager).setCurrentItem(0, true)
        } else {
            putIntentExtras()
            super.onBackPressed()
            overridePendingTransition(
                R.animator.refresh_enter,
                R.animator.lr_exit_end
            )
        }
    }

    /**
     * Two fixed pages: position 0 is details, and every other position is comments.
     */
    inner class EntryTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(postion: Int): Fragment {
            return when (postion) {
                0 -> LogEntryDetailFragment.getInstance()
                else -> LogEntryCommentsFragment.getInstance()
            }

        }

        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // The replies count becomes a suffix on the comments title. For example, 3 replies
            // gives the HC_COMMENTS text plus " (3)", while 0 replies or no loaded log adds
            // nothing. A successful load later replaces this tab text with commentDisplay.
            val count = viewModel.deskLog.value?.replies?.size ?: 0
            return when (position) {

                0 -> getString(com.evvonia.nativeandroid.R.string.HC_DETAILS)
                else -> getString(com.evvonia.nativeandroid.R.string.HC_COMMENTS) + if (count != 0) " (" + count + ")" else ""
            }
        }


    }
}
