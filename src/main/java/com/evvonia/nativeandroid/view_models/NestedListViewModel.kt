/*
 * Loads one of four remote lists for the session's selected property (calendar events, desk logs,
 * directory entries or news) into one shared LiveData list, with the endpoint picked by the method
 * called and by currentTab. Each loader marks STATE as loading, builds a Retrofit service through
 * RetrofitController with an API tag, and enqueues the call. The callback then fills list and sets
 * STATE to success or error. All loaders share list, STATE, currentTab, initialized and
 * succeededOnce, so a caller sets currentTab, and for desk logs the paging fields, before it
 * starts a load.
 */
package com.evvonia.nativeandroid.view_models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.app_desk_logs.LogListMainFragment
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.models.DeskLog
import com.evvonia.nativeandroid.models.Directory
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import java.util.Calendar
import java.util.TimeZone
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no reference to views, only the Application, which it casts to AppInstance to read the
 * session; every loader except news does nothing when that session is null.
 */
class NestedListViewModel(
    application: Application
) : AndroidViewModel(application) {

    var loadingStateText = ""
    /**
     * Holds a LoadingState constant; each load moves it to STATE_LOADING and later to
     * STATE_SUCCESS or STATE_ERROR from the Retrofit callback.
     */
    var STATE = MutableLiveData<Int>()
    var updatedEntry = MutableLiveData<Pair<Int, Int>>()
    /**
     * Items are kept untyped as parsed from the response maps; the calendar, directory and news
     * loaders replace the value, and desk logs either replace it or append to it.
     */
    var list = MutableLiveData<ArrayList<Any>>()
    /**
     * Means different things per loader: a month offset for the calendar, 1 upcoming / 2 deleted /
     * else current for desk logs, and 1 property / 2 vendors / else employees for the directory.
     */
    var currentTab = 0
    var initialized: Boolean = false

    /**
     * One-based page index used only by getLogList; page 1 replaces list and later pages are
     * appended to it.
     */
    var currentPagination = 1
    /**
     * Becomes true when a desk-log page comes back shorter than
     * LogListMainFragment.PAGINATION_LIMIT.
     */
    var isLastItemReached = false
    /**
     * Set on a successful calendar, directory or news load, but for desk logs only when page 1
     * succeeds.
     */
    var succeededOnce = false

    init {
        // Starting at success with an empty list lets observers render an empty state before any
        // load has run.
        STATE.value = LoadingState.STATE_SUCCESS
        list.value = arrayListOf()
        LOGGER.logInformation("VIEWMODEL", "NEW_INSTANCE")
    }

    /**
     * Requests events for the month currentTab months from now. With currentTab = 2 on 10 March,
     * for example, the date sent is 10 May in the property's time zone.
     */
    fun getCalendarList() {
        (getApplication<Application>() as AppInstance).session?.let { session ->
            initialized = true
            STATE.value = LoadingState.STATE_LOADING
            RetrofitController.getRetrofit(getApplication<Application>(), EvvoniaApiTags.GET_CALENDAR_LIST)
                .create(RetrofitInterfaces::class.java)
                .getCalendarEvents(
                    session.token,
                    session.userName,
                    session.selectedPropertyID,
                    DateHelper.getDateStringFromDateForApi(
                        Calendar.getInstance().apply {
                            // The zone is set before the month is added, so the date string
                            // reflects the property's local calendar rather than the device's.
                            timeZone = TimeZone.getTimeZone(session.selectedPropertyTimeZoneName)
                            add(Calendar.MONTH, currentTab)
                        }), "id,name,start,description,department_id,all_day,privacy,type_id,post_by_name,post_by_profile_img,created,start,end,repeat_id,repeat_end,day_from,day_to"
                ).enqueue(object : Callback<HashMap<String, Any>> {
                    override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                        // A transport failure leaves the previously shown list untouched.
                        STATE.value = LoadingState.STATE_ERROR
                    }

                    override fun onResponse(
                        call: Call<HashMap<String, Any>>,
                        response: Response<HashMap<String, Any>>
                    ) {
                        // A response counts as success only when it is 2xx, has a body and that
                        // body carries no "ERROR" key.
                        if (response.isSuccessful && response.body() != null && !response.body()!!.containsKey(
                                "ERROR"
                            )
                        ) {
                            succeededOnce = true
                            // The old list object is emptied in place before the new events array
                            // replaces it, so anything still holding the old reference sees it
                            // empty.
                            list.value!!.clear()
                            list.value = response.body()!!["events"] as ArrayList<Any>
                            STATE.value = LoadingState.STATE_SUCCESS
                        } else {
                            STATE.value = LoadingState.STATE_ERROR
                            // A failed response may have no body, in which case nothing is logged.
                            response.body()?.let {
                                LOGGER.logError("CALENDAR", it["ERROR"].toString())
                            }
                        }
                    }
                })
        }
    }

    /**
     * Fetches one page of desk logs for the tab, using a date computed in the property's time
     * zone.
     */
    fun getLogList() {
        (getApplication<Application>() as AppInstance).session?.let { session ->
            initialized = true
            STATE.value = LoadingState.STATE_LOADING
            val date = DateHelper.getDateStringFromDateForApi(
                Calendar.getInstance().apply {
                    timeZone = TimeZone.getTimeZone(session.selectedPropertyTimeZoneName)

                    // Upcoming logs start from tomorrow
                    if (currentTab == 1) {
                        // Shifts by one calendar day, which also rolls over month and year ends,
                        // e.g. 31 December becomes 1 January.
                        add(Calendar.DAY_OF_YEAR, 1)
                    }
                })

            // The three endpoints differ in their arguments: upcoming sends the tomorrow date,
            // deleted sends no date and 0 where the others send 1, and current sends the range
            // string "0,date".
            val controller = when (currentTab) {
                1 -> {
                    RetrofitController.getRetrofit(getApplication<Application>(), EvvoniaApiTags.GET_DESK_LOGS)
                        .create(RetrofitInterfaces::class.java)
                        .getUpcomingDeskLogs(
                            session.token,
                            "user_id",
                            "post_by,postdate,first_name,last_name,profile_img,reply",
                            1,
                            session.selectedPropertyID,
                            date,
                            currentPagination,
                            LogListMainFragment.PAGINATION_LIMIT,
                            session.selectedPropertyTimeZoneName
                        )
                }
                2 -> {
                    RetrofitController.getRetrofit(getApplication<Application>(), EvvoniaApiTags.GET_DESK_LOGS)
                        .create(RetrofitInterfaces::class.java)
                        .getDeletedDeskLogs(
                            session.token,
                            "user_id",
                            "post_by,postdate,first_name,last_name,profile_img,reply",
                            0,
                            session.selectedPropertyID,
                            currentPagination,
                            LogListMainFragment.PAGINATION_LIMIT,
                            session.selectedPropertyTimeZoneName
                        )
                }
                else -> {
                    // Tab 0 and any other value not matched above fall through to current logs.
                    RetrofitController.getRetrofit(getApplication<Application>(), EvvoniaApiTags.GET_DESK_LOGS)
                        .create(RetrofitInterfaces::class.java)
                        .getCurrentDeskLogs(
                            session.token,
                            "user_id",
                            "post_by,postdate,first_name,last_name,profile_img,reply",
                            1,
                            session.selectedPropertyID,
                            "0,$date",
                            currentPagination,
                            LogListMainFragment.PAGINATION_LIMIT,
                            session.selectedPropertyTimeZoneName
                        )
                }
            }

            controller
                .enqueue(object : Callback<HashMap<String, Any>> {
                    override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                        STATE.value = LoadingState.STATE_ERROR
                    }

                    override fun onResponse(
                        call: Call<HashMap<String, Any>>,
                        response: Response<HashMap<String, Any>>
                    ) {
                        // This branch requires the status to be exactly 200, not just any 2xx.
                        if (response.isSuccessful && response.code() == 200 && !response.body()!!
                                .containsKey("ERROR")
                        ) {
                            (response.body()!!["logs"] as ArrayList<Any>).apply logs@{
                                // Page 1 takes the response array itself as the list, while later
                                // pages go through the append branch.
                                val values: ArrayList<Any> = if (currentPagination == 1) {
                                    succeededOnce = true
                                    this
                                } else {
                                    // Link the first entry of the new page to the last entry already shown
                                    if (this.isNotEmpty()) {
                                        // Copies the last shown entry's last_updated into the new
                                        // page's first entry, so date grouping can compare across
                                        // the page boundary; both casts expect DeskLog items.
                                        list.value!![list.value!!.size - 1].let { previousLast ->
                                            (this[0] as DeskLog).previousEntryDate =
                                                (previousLast as DeskLog).last_updated
                                        }
                                    }
                                    // Appends to the existing list object and returns it, so
                                    // values is the same list with the new page added.
                                    list.value!!.apply { addAll(this@logs) }
                                }
                                // Reassigning, even to the same object, makes LiveData notify
                                // observers of the appended page.
                                list.value = values
                                // With a limit of 20, a page of 20 logs keeps paging open and
                                // moves to the next page, while a page of 7 marks the end and
                                // keeps the page number unchanged.
                                isLastItemReached =
                                    this.size < LogListMainFragment.PAGINATION_LIMIT
                                if (!isLastItemReached) {
                                    currentPagination++
                                }
                                STATE.value = LoadingState.STATE_SUCCESS
                            }
                        } else {
                            response.body()?.let {
                                LOGGER.logError("DeskLog", it["ERROR"].toString())
                            }
                            STATE.value = LoadingState.STATE_ERROR
                        }
                    }
                })
        }
    }

    /**
     * Two separate when blocks on currentTab choose first the Retrofit instance (by API tag) and
     * then the service method; they must map the same tab to the same kind of directory.
     */
    fun getDirectoryList() {
        (getApplication<Application>() as AppInstance).session?.let { session ->
            initialized = true
            STATE.value = LoadingState.STATE_LOADING
            when (currentTab) {
                1 -> {
                    RetrofitController.getRetrofit(
                        getApplication<Application>(),
                        EvvoniaApiTags.GET_DIRECTORY_PROPERTY
                    )
                }
                2 -> {
                    RetrofitController.getRetrofit(
                        getApplication<Application>(),
                        EvvoniaApiTags.GET_DIRECTORY_VENDORS
                    )
                }
                else -> {
                    RetrofitController.getRetrofit(
                        getApplication<Application>(),
                        EvvoniaApiTags.GET_DIRECTORY_EMPLOYEES
                    )
                }
            }.create(RetrofitInterfaces::class.java).run {
                when (currentTab) {
                    1 -> {
                        // The property directory request is the only directory request without the
                        // selected property ID.
                        getDirectoryPropertyList(
                            session.token,
                            Directory.PROPERTY_FILTER
                        )
                    }
                    2 -> {
                        getDirectoryVendorsList(
                            session.token,
                            session.selectedPropertyID,
                            Directory.VENDOR_FILTER
                        )
                    }
                    else -> {
                        getDirectoryEmployeesList(
                            session.token,
                            session.selectedPropertyID,
                            Directory.EMPLOYEE_FILTER
                        )
                    }
                }
            }.enqueue(object : Callback<HashMap<String, Any>> {
                override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                    STATE.value = LoadingState.STATE_ERROR
                }

                override fun onResponse(
                    call: Call<HashMap<String, Any>>,
                    response: Response<HashMap<String, Any>>
                ) {
                    if (response.isSuccessful && response.body() != null && !response.body()!!
                            .containsKey("ERROR")
                    ) {
                        succeededOnce = true
                        // Unlike the calendar loader, the old list is not cleared first; the value
                        // is simply replaced.
                        list.value = response.body()!!["directories"] as ArrayList<Any>
                        STATE.value = LoadingState.STATE_SUCCESS
                    } else {
                        STATE.value = LoadingState.STATE_ERROR
                        response.body()?.let {
                            LOGGER.logError("DIRECTORY", it["ERROR"].toString())
                        }
                    }
                }
            })
        }
    }

    /**
     * Loads news for the selected property, sorted by postdate descending.
     */
    fun getNewsList() {
        initialized = true
        // These two assignments run before the session check, so without a session STATE stays at
        // loading and no callback ever resets it.
        STATE.value = LoadingState.STATE_LOADING

        (getApplication<Application>() as AppInstance).session?.let { session ->
            RetrofitController.getRetrofit(getApplication<Application>(), EvvoniaApiTags.GET_NEWS_LIST)
                .create(RetrofitInterfaces::class.java)
                .getNewsList(
                    session.token,
                    session.selectedPropertyID,
                    "postdate DESC",
                    30
                )
                .enqueue(object : Callback<HashMap<String, Any>> {
                    override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                        STATE.value = LoadingState.STATE_ERROR
                    }

                    override fun onResponse(
                        call: Call<HashMap<String, Any>>,
                        response: Response<HashMap<String, Any>>
                    ) {
                        if (response.isSuccessful && response.body() != null && !response.body()!!
                                .containsKey("ERROR")
                        ) {
                            succeededOnce = true
                            list.value = response.body()!!["news"] as ArrayList<Any>
                            STATE.value = LoadingState.STATE_SUCCESS
                        } else {
                            // A failed news response is not logged, unlike the other loaders.
                            STATE.value = LoadingState.STATE_ERROR
                        }
                    }
                })
        }
    }

    /**
     * Ordinary view-model state, so it survives fragment recreation; none of the loaders here read
     * or write it.
     */
    var nullStatePosition: Float = 0F
}
