/*
 * Shows one pager tab of desk log entries held in viewModel.list, opens a tapped entry in
 * LogEntryActivity, and applies that activity's result back to the list. onViewCreated builds an
 * adapter that reads the view model's list on every call, wires up scrolling, refresh and loading
 * views, and loads only when the tab is visible. onStart attaches observers that redraw the list
 * and mark returned entries as read. Scrolling near the bottom requests another page, while swipe
 * refresh and an added-comments result reload from page 1. The list is saved to the instance state
 * as JSON and restored from it.
 */
package com.evvonia.nativeandroid.app_desk_logs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.models.DeskLog
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.view_holders.LogViewHolder
import com.evvonia.nativeandroid.views.NestedListFragment

class LogListNestedFragment : NestedListFragment(), OnFragmentInteraction, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept as a field so the observers in onStart and updateListEntry can notify it; it stays null
     * until onViewCreated, hence the ?. calls.
     */
    private var logsAdapter: RecyclerView.Adapter<LogViewHolder>? = null

    companion object {
        const val TAG = "DESK_LOGS_FRAGMENT"
        const val FRAGMENT_TAB = "FRAGMENT_TAB"

        @JvmStatic
        fun newInstance(page: Int) = LogListNestedFragment().apply {
            arguments = Bundle().apply {
                putInt(FRAGMENT_TAB, page)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_nested_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logsAdapter = object : RecyclerView.Adapter<LogViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
                return LogViewHolder.create(parent)
            }

            override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
                // The adapter keeps no copy of the data, so the list must be non-null and every
                // element must be a DeskLog, or the !! or the cast throws.
                val listData = viewModel.list.value
                val entry = listData!![position] as DeskLog
                // The read flag is recomputed on every bind from read_by, so updateListEntry only
                // has to add the user id and notify the row.
                entry.read = entry.read_by.contains(landingPageActivity!!.appInstance!!.session!!.userId)
                holder.bind(entry)
                holder.layout.setOnClickListener {
                    GlobalUI.defaultVibrate(context!!)
                    val intent = Intent(lifecycleActivity, LogEntryActivity::class.java)
                    // Position and id go out so that onActivityResult gets them back and
                    // updateListEntry can check that the row still holds the same entry.
                    intent.putExtra(LogEntryActivity.LIST_POSITION, position)
                    intent.putExtra(LogEntryActivity.DESKLOG_ID_KEY, entry.id)

                    // serializeNulls writes null fields as explicit JSON nulls instead of dropping
                    // them.
                    val gson = GsonBuilder().serializeNulls().create()
                    val deskLogEntryJson = gson.toJson(entry, object : TypeToken<DeskLog>() {}.type)
                    intent.putExtra(LogEntryActivity.DESKLOG_ENTRY_REFERENCE, deskLogEntryJson)

                    // The request code is how onActivityResult tells this activity's result apart
                    // from others.
                    startActivityForResult(intent, IntentKeys.LOG_UPDATED_REQUEST_CODE)
                    lifecycleActivity?.overridePendingTransition(R.animator.rl_enter_end, R.animator.fade_exit)
                }
            }

            override fun getItemCount() = viewModel.list.value!!.size
        }

        /**
         * Set up the list state and views, then load the list if visible
         */
        viewModel.loadingStateText = getString(R.string.HC_NO_LOG_ENTRIES)
        viewModel.nullStatePosition = 0f
        // With no arguments, or no FRAGMENT_TAB key, the tab is 0.
        viewModel.currentTab = arguments?.getInt(FRAGMENT_TAB, 0) ?: 0

        val nestedScrollView = view.findViewById<NestedScrollView>(R.id.nestedScrollView)
        // Requires the parent fragment to be a LogListMainFragment whose view holds action_fab;
        // otherwise the cast or the !! throws.
        nestedScrollView.setOnScrollChangeListener(
                MyLogsNestScrollListener(
                        (parentFragment as LogListMainFragment).view!!.findViewById<FloatingActionButton>(
                                R.id.action_fab
                        )
                )
        )

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(recyclerView.context)
            // With nested scrolling off, the outer NestedScrollView does the scrolling, which is
            // why paging is driven from its listener.
            isNestedScrollingEnabled = false
            adapter = logsAdapter
        }

        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshLayout.apply {
            setColorSchemeResources(R.color.Green_20)
            setOnRefreshListener(this@LogListNestedFragment)
            // The spinner ends 56dp below the top, converted to pixels: at a density of 2.0 that
            // is 112 px.
            setProgressViewOffset(
                    false, 0,
                    Math.round(
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    56f,
                                    refreshLayout.resources.displayMetrics
                            )
                    )
            )
        }

        val loadingImageView = view.findViewById<LottieAnimationView>(R.id.loading_lottie)
        loadingImageView.setAnimation("logs_list_loading.json")
        loadingImageView.setImageAssetsFolder("native_loading/")

        // Only the pager's current tab loads here. Other tabs load later through initList.
        if (userVisibleHint) initList()
    }

    override fun onStart() {
        super.onStart()

        // The observers are added once and stay until destroy; LiveData pauses them while stopped.
        if (!viewModel.list.hasObservers()) viewModel.apply {
            // Any change to the list, including an appended page, redraws every row.
            list.observe(this@LogListNestedFragment, {
                logsAdapter?.notifyDataSetChanged()
            })

            updatedEntry.observe(this@LogListNestedFragment, {
                updateListEntry(it)
            })
        }
    }

    /**
     * Set PageNo to 1 and do getLogList() if the list is not initialized yet
     * */
    fun initList() {
        // Once initialized is true, repeated calls do nothing and keep the loaded pages.
        if (viewModel.initialized.not()) {
            viewModel.currentPagination = 1
            viewModel.getLogList()
        }
    }


    private fun updateListEntry(entryPair: Pair<Int, Int>) {
        val listData = viewModel.list.value
        // Returns quietly if the list is null, the position is out of range, or the item is not a
        // DeskLog.
        val entry = listData?.getOrNull(entryPair.first) as? DeskLog ?: return
        // The id check keeps a reloaded list from marking whatever entry now sits at the old
        // position.
        if (entry.id == entryPair.second) {
            LOGGER.logInformation("NEW_INTENT", "Update")
            entry.read_by.add(landingPageActivity!!.appInstance!!.session!!.userId)
            logsAdapter?.notifyItemChanged(entryPair.first)
        }
    }

    override fun onRefresh() {
        viewModel.apply {
            // Resetting to page 1 before the load makes refresh start from the first page.
            currentPagination = 1
            getLogList()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
        if (requestCode == IntentKeys.LOG_UPDATED_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && resultIntent != null) {
                LOGGER.logInformation("NEW_INTENT", "LOGS_RESULT READ: ${resultIntent.getBooleanExtra(LogEntryActivity.DESKLOG_READ_STATE, false)}")
                // The pair is posted through updatedEntry, so the observer added in onStart
                // applies it; missing extras fall back to 0.
                if (resultIntent.getBooleanExtra(LogEntryActivity.DESKLOG_READ_STATE, false))
                    viewModel.updatedEntry.value = Pair(
                            resultIntent.getIntExtra(LogEntryActivity.LIST_POSITION, 0),
                            resultIntent.getIntExtra(LogEntryActivity.DESKLOG_ID_KEY, 0)
                    )
                // Added comments trigger a full reload from page 1 rather than a single-row
                // update.
                if (resultIntent.getBooleanExtra(LogEntryActivity.DESKLOG_ADDED_COMMENTS, false))
                    onRefresh()
            }
        } else super.onActivityResult(requestCode, resultCode, resultIntent)
    }

    fun getBackPressInterface(): OnFragmentInteraction = this

    /**
     * Back is consumed only while the list is scrolled away from the top; onFragmentBackPressed
     * then scrolls it back to 0.
     */
    override fun canHandleBackPress(): Boolean {
        return if (isAdded && view != null) {
            val nestedScrollView = view!!.findViewById<NestedScrollView>(R.id.nestedScrollView)
            nestedScrollView.scrollY != 0
        } else false
    }

    override fun getFragment(): Fragment = this

    override fun onFragmentBackPressed() {
        val nestedScrollView = view!!.findViewById<NestedScrollView>(R.id.nestedScrollView)
        nestedScrollView.smoothScrollTo(0, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving happens only after initialization, when list.value is expected to be non-null.
        if (viewModel.initialized) {
            val gson = Gson()
            val deskLogsAnnouncementListJson = gson.toJson(viewModel.list.value!!)
            outState.putString("LIST", deskLogsAnnouncementListJson)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            val deskLogsListJson = savedInstanceState.getString("LIST", null)
            deskLogsListJson?.let {
                val gson = Gson()
                // Gson reads the JSON as an array of DeskLog, which is wrapped in an ArrayList for
                // the LiveData.
                val myList = gson.fromJson(it, Array<DeskLog>::class.java).toMutableList()

                viewModel.apply {
                    list.value = ArrayList(myList)
                    initialized = true
                }
            }
        }
    }

    inner class MyLogsNestScrollListener(private val fab: FloatingActionButton) : NestedScrollView.OnScrollChangeListener {

        override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {

            /**
             * Show or hide the action FAB
             * */
            if (scrollY > oldScrollY) {
                if (fab.isShown) fab.hide()

            } else if (scrollY < oldScrollY) {
                if (fab.isShown.not()) fab.show()
            }

            /**
             * Check if last item is reached and if it is not currently loading 
             * and call function getLogList list in view modal
             */
            if (viewModel.STATE.value != LoadingState.STATE_LOADING && !viewModel.isLastItemReached) {
                // Loads when within 2500 px of the bottom: with a child 10000 px tall and a
                // viewport of 2000 px, the limit is 5500, so a scrollY of 5600 triggers a load.
                if (scrollY > v.getChildAt(0).measuredHeight - v.measuredHeight - 2500)
                    viewModel.getLogList()
            }
        }
    }
}
