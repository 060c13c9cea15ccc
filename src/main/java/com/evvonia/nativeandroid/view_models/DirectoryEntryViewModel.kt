/*
 * Loads one directory entry, which is a user, a property or a vendor depending on directoryType,
 * and exposes it through the matching LiveData. A caller sets directoryID and directoryType first,
 * then either passes a JSON string to setEntryObject or calls getEntry to fetch it from the API.
 * Both methods branch on the same type, so changing directoryType between calls changes which
 * LiveData receives the result. STATE tracks only the fetch.
 */
package com.evvonia.nativeandroid.view_models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.database.dbo.CountryDBO
import com.evvonia.nativeandroid.models.Directory
import com.evvonia.nativeandroid.models.Property
import com.evvonia.nativeandroid.models.User
import com.evvonia.nativeandroid.models.Vendor
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DirectoryEntryViewModel(application: Application): AndroidViewModel(application) {

    var directoryID = 0
    /**
     * Compared against the Directory.TYPE_* constants. A value that matches none of them is
     * ignored by setEntryObject and treated as an employee when getEntry chooses the request.
     */
    var directoryType = 0 // 0: user, 1: property, 2: vendor
    var countryDBO: CountryDBO? = null

    var user = MutableLiveData<User>()
    var property = MutableLiveData<Property>()
    var vendor = MutableLiveData<Vendor>()

    var STATE = MutableLiveData<Int>()

    var primaryNum = ""
    var secondaryNum = ""
    var email = ""
    var website = ""
    var address = ""
    var latLng = ""
    var mapLocationName = ""

    init {
        STATE.value = LoadingState.STATE_LOADING
    }

    /**
     * Parses into the LiveData chosen by directoryType and leaves the other two untouched.
     */
    fun setEntryObject(gsonString: String) {
        when (directoryType) {
            Directory.TYPE_EMPLOYEE -> user.value = GsonBuilder().serializeNulls().create().fromJson(gsonString, User::class.java)
            Directory.TYPE_PROPERTY -> property.value = GsonBuilder().serializeNulls().create().fromJson(gsonString, Property::class.java)
            Directory.TYPE_VENDOR -> vendor.value = GsonBuilder().serializeNulls().create().fromJson(gsonString, Vendor::class.java)
        }
    }

    /**
     * True as soon as any one of the three LiveData holds a value, whatever directoryType
     * currently is.
     */
    fun isEntryObjectInitialized(): Boolean {
        return !(user.value == null && property.value == null && vendor.value == null)
    }

    fun getEntry() {
        STATE.value = LoadingState.STATE_LOADING

        val app = getApplication() as AppInstance
        val currentSession = app.session
        // Without a session nothing is requested, and STATE stays at the LOADING value set just
        // above.
        if (currentSession != null) {
            // Two parallel when blocks pick the tag and the endpoint, and both fall back to the
            // employee variant for any type other than property or vendor.
            val apiTag: Int = when(directoryType) {
                Directory.TYPE_PROPERTY -> EvvoniaApiTags.GET_DIRECTORY_PROPERTY_ENTRY
                Directory.TYPE_VENDOR -> EvvoniaApiTags.GET_DIRECTORY_VENDOR_ENTRY
                else -> EvvoniaApiTags.GET_DIRECTORY_EMPLOYEE_ENTRY
            }

            val retrofitDirectory = RetrofitController.getRetrofit(getApplication(), apiTag).create(RetrofitInterfaces::class.java)

            val apiCall: Call<HashMap<String, Any>> = when (directoryType) {
                Directory.TYPE_PROPERTY -> retrofitDirectory.getDirectoryPropertyById(currentSession.token, directoryID,
                    Directory.PROPERTY_FILTER)
                Directory.TYPE_VENDOR -> retrofitDirectory.getDirectoryVendorById(currentSession.token, directoryID,
                    Directory.VENDOR_FILTER)
                else -> retrofitDirectory.getDirectoryEmployeeById(currentSession.token, directoryID,
                    Directory.EMPLOYEE_FILTER)
            }

            apiCall.enqueue(object: Callback<HashMap<String, Any>?> {
                override fun onFailure(call: Call<HashMap<String, Any>?>, t: Throwable) {
                    STATE.value = LoadingState.STATE_ERROR
                }
                override fun onResponse(call: Call<HashMap<String, Any>?>, response: Response<HashMap<String, Any>?>) {
                    // A 2xx reply whose body carries an "ERROR" key counts as a failure, and so
                    // does an empty body.
                    if (response.isSuccessful && response.body() != null && response.body()!!.containsKey("ERROR").not()) {
                        // Reads the key that matches the type; a missing or null entry makes the
                        // !! throw inside the callback.
                        when (directoryType) {
                            Directory.TYPE_EMPLOYEE -> user.value = (response.body()!!["user"] as User?)!!
                            Directory.TYPE_PROPERTY -> property.value = (response.body()!!["property"] as Property?)!!
                            Directory.TYPE_VENDOR -> vendor.value = (response.body()!!["vendor"] as Vendor?)!!
                        }
                        STATE.value = LoadingState.STATE_SUCCESS
                    } else {
                        STATE.value = LoadingState.STATE_ERROR
                        // Retrofit gives a body only for a 2xx reply, and reaching this branch
                        // with one means it held "ERROR", so that value is what gets logged.
                        if (response.body() != null)
                            LOGGER.logError("DIRECTORY_ENTRY", (response.body())!!["ERROR"].toString())
                    }
                }

            })
        }
    }
}
