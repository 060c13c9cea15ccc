/*
 * Shows one month's calendar events as a pull-to-refresh list inside a pager page, with all data
 * held in the inherited viewModel. The adapter reads viewModel.list directly, and one observer
 * registered in onStart redraws it whenever that list changes. Loading goes through
 * viewModel.getCalendarList, either on a swipe or through initList when the page becomes current.
 * Tapping a row opens CalendarEntryActivity with the event's id and a JSON copy of the event. The
 * loaded list is written to the saved-state bundle and read back on restore, which marks the view
 * model initialized so initList does not fetch again.
 */
package com.evvonia.nativeandroid.app_calendar

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.models.CalendarEvent
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.view_holders.CalendarViewHolder
import com.evvonia.nativeandroid.views.NestedListFragment

@SuppressLint("NotifyDataSetChanged")
class CalendarListFragment: NestedListFragment(), OnFragmentInteraction, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built in onViewCreated and null before then, hence the safe call in listObserver.
     */
    private var eventsAdapter: RecyclerView.Adapter<CalendarViewHolder>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
        = inflater.inflate(R.layout.fragment_nested_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        landingPageActivity = lifecycleActivity as LandingPageActivity

        // recyclerView
        eventsAdapter = object: RecyclerView.Adapter<CalendarViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
                return CalendarViewHolder.create(parent)
            }

            override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {
                // Assumes the list is already set (the !! throws otherwise) and that every element
                // is a CalendarEvent.
                val event = (viewModel.list.value!!)[position] as CalendarEvent

                holder.bind(event)

                // The listener is replaced on every bind, so it captures the event currently shown
                // in this holder.
                holder.layout.setOnClickListener {
                    GlobalUI.defaultVibrate(context!!)

                    val intent = Intent(lifecycleActivity, CalendarEntryActivity::class.java)
                    intent.putExtra(CalendarEntryActivity.CALENDAR_ID_KEY, event.id)

                    // serializeNulls keeps null fields in the string as explicit JSON nulls
                    // instead of dropping them.
                    val gson = GsonBuilder()
                        .serializeNulls()
                        .create()
                    // The TypeToken fixes the serialized type to CalendarEvent instead of leaving
                    // Gson to take it from the runtime class.
                    val calEventType = object : TypeToken<CalendarEvent>(){}.type
                    val jsonString = gson.toJson(event, calEventType)

                    intent.putExtra(CalendarEntryActivity.CAL_ENTRY_REFERENCE, jsonString)

                    startActivity(intent)
                    lifecycleActivity?.overridePendingTransition(R.animator.rl_enter_end, R.animator.fade_exit)
                }
            }

            // Reads the same list as onBindViewHolder, so it must be non-null whenever the
            // RecyclerView asks for a count.
            override fun getItemCount(): Int = viewModel.list.value!!.size
        }

        viewModel.loadingStateText = getString(R.string.HC_NO_EVENTS_SCHEDULED)
        viewModel.nullStatePosition = 2f

        // newInstance stores pager position minus 60, so page 60 gives 0 and page 58 gives -2;
        // with no argument the fallback is 60.
        viewModel.currentTab = arguments?.getInt(ARG_MONTH_OFFSET, 60) ?: 60

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
            adapter = eventsAdapter
        }

        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            setColorSchemeResources(R.color.Green_20)
            setOnRefreshListener(this@CalendarListFragment)
            // Lowers the refresh spinner to 56dp, converted to pixels for the screen density and
            // rounded.
            setProgressViewOffset(
                false, 0, Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 56f, resources.displayMetrics
                    )
                )
            )
        }

        view.findViewById<LottieAnimationView>(R.id.loading_lottie).apply {
            setAnimation("calendar_list_loading.json")
            imageAssetsFolder = "native_loading/"
        }

        // init the list right away if this fragment is the pager's current page
        if(this.userVisibleHint) {
            initList()
        }
    }

    // A single observer, so observing again on a later start adds no second one.
    private val listObserver = Observer<ArrayList<Any>> { eventsAdapter?.notifyDataSetChanged() }

    override fun onStart() {
        super.onStart()

        // Bound to the fragment's own lifecycle, so changes are delivered only while it is
        // started.
        viewModel.list.observe(this, listObserver)
    }

    override fun onRefresh() {
        // A swipe always refetches, even when the list is already initialized, unlike initList.
        viewModel.getCalendarList()
    }

    // loads the list only if it hasn't been loaded yet; called by the parent fragment
    // when this page becomes the current one
    fun initList() {
        // The flag is also set by onViewStateRestored, so a restored page skips this fetch.
        if (!viewModel.initialized) {
            viewModel.getCalendarList()
        }
    }

    override fun canHandleBackPress(): Boolean {
        // Claims the back press only while the scroll view is away from the top;
        // onFragmentBackPressed then scrolls it back.
        return if (isAdded && view != null) {
            view!!.findViewById<NestedScrollView>(R.id.nestedScrollView).scrollY != 0
        } else false
    }

    override fun onFragmentBackPressed() {
        if (isAdded && view != null) {
            if (view!!.findViewById<NestedScrollView>(R.id.nestedScrollView).scrollY != 0) {
                view?.findViewById<NestedScrollView>(R.id.nestedScrollView)?.smoothScrollTo(0, 0)
            }
        }
    }

    override fun getFragment(): Fragment? = this

    override fun onSaveInstanceState(outState: Bundle) {
        if (viewModel.initialized)
            // Only an initialized list is saved, as a JSON array under the key LIST.
            outState.putString("LIST", Gson().toJson(viewModel.list.value!!))
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Without a bundle or a saved LIST entry the view model is left as it is.
        savedInstanceState ?: return
        val loadedString = savedInstanceState.getString("LIST", null)
        loadedString ?: return
        // Parsed as an array because the whole list was saved, giving CalendarEvent objects back.
        val loadedEvents = Gson().fromJson(loadedString, Array<CalendarEvent>::class.java)
        viewModel.list.value = ArrayList(loadedEvents.toMutableList())
        viewModel.initialized = true
    }

    companion object {
        const val TAG = "CALENDAR_LIST_FRAGMENT"

        private const val ARG_MONTH_OFFSET = "MONTH_OFFSET"

        @JvmStatic
        fun newInstance(monthOffset: Int): CalendarListFragment {
            return CalendarListFragment().apply {
                arguments = Bundle().apply {
                    // Stores the offset from the middle page, so position 61 becomes 1, the month
                    // after the current one.
                    putInt(ARG_MONTH_OFFSET, monthOffset - 60)
                }
            }
        }
    }
}
