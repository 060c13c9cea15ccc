/*
 * Holds one calendar event for a detail screen, filled either by parsing a JSON string passed to
 * setEntryObject or by fetching calendarID from the API in getEvent. Both paths write
 * calendarEvent, and STATE moves from LOADING to SUCCESS or ERROR as the fetch settles.
 */
package com.evvonia.nativeandroid.view_models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.models.CalendarEvent
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.LoadingState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CalendarEntryViewModel(application: Application): AndroidViewModel(application) {

    /**
     * Must be set before getEvent runs, because the default 0 is sent to the API unchanged.
     */
    var calendarID = 0

    var calendarEvent = MutableLiveData<CalendarEvent>()

    var STATE = MutableLiveData<Int>()

    init {
        // Observers see LOADING from creation, before any fetch starts.
        STATE.value = LoadingState.STATE_LOADING
    }

    /**
     * Parses synchronously and replaces calendarEvent; malformed JSON makes Gson throw here.
     */
    fun setEntryObject(entryGSON: String) {
        calendarEvent.value =
            GsonBuilder().serializeNulls().create().fromJson(entryGSON, CalendarEvent::class.java)
    }

    fun getEvent() {
        STATE.value = LoadingState.STATE_LOADING

        val app = getApplication() as AppInstance

        val retrofitCalendar = RetrofitController.getRetrofit(getApplication(), EvvoniaApiTags.GET_CALENDAR_ENTRY).create(RetrofitInterfaces::class.java)
        // Requires a logged-in session; a null session throws here before any request is made.
        val currentSession = app.session!!

        val apiCall = retrofitCalendar.getCalendarEntry(currentSession.token, calendarID)

        apiCall.enqueue(object: Callback<HashMap<String, Any>?> {
            override fun onFailure(call: Call<HashMap<String, Any>?>, t: Throwable) {
                STATE.value = LoadingState.STATE_ERROR
            }
            override fun onResponse(call: Call<HashMap<String, Any>?>, response: Response<HashMap<String, Any>?>) {
                if (response.isSuccessful && response.body() != null) {
                    val message = response.body()
                    // The body must hold a non-null "event" entry; otherwise the !! throws inside
                    // the callback instead of reporting ERROR.
                    calendarEvent.value = (message!!["event"] as CalendarEvent?)!!
                    STATE.value = LoadingState.STATE_SUCCESS
                } else {
                    STATE.value = LoadingState.STATE_ERROR
                }
            }

        })

    }
}
