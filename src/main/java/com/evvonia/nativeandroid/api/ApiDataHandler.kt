/*
 * Turns backend JSON response bodies into HashMaps of app model objects, keyed by name, for the
 * caller to read. A caller passes an API tag and the raw body to one of the two
 * returnResponseByType dispatchers, which picks a private parser. The parsers share builders for
 * desk logs, calendar events, employees, properties and vendors, and read language, country and
 * job title rows from myDB synchronously. Some parsers also change shared state: login sets
 * myPrefs.userSelectedApp, the app locale and Crashlytics keys, and the version parser writes
 * myPrefs.updateConfig. Relative profile image paths become URLs by prefixing myPrefs.envEndPoint,
 * dropping "../" and lowercasing.
 */
package com.evvonia.nativeandroid.api

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.evvonia.nativeandroid.database.dbo.CountryDBO
import com.evvonia.nativeandroid.database.dbo.JobTitleDBO
import com.evvonia.nativeandroid.database.dbo.LanguageDBO
import com.evvonia.nativeandroid.models.AndroidVersion
import com.evvonia.nativeandroid.models.CalendarEvent
import com.evvonia.nativeandroid.models.CommentEntry
import com.evvonia.nativeandroid.models.DeskLog
import com.evvonia.nativeandroid.models.Directory
import com.evvonia.nativeandroid.models.News
import com.evvonia.nativeandroid.models.Property
import com.evvonia.nativeandroid.models.EvvoniaApp
import com.evvonia.nativeandroid.models.Session
import com.evvonia.nativeandroid.models.User
import com.evvonia.nativeandroid.models.Vendor
import com.evvonia.nativeandroid.models.WorkOrder
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LocaleSettings
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.myDB
import com.evvonia.nativeandroid.utils.myPrefs
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless singleton: every parser reads only its arguments, myPrefs, myDB and EvvoniaConfig, so
 * calls do not depend on each other's order.
 */
object ApiDataHandler {

    /**
     * Dispatcher for responses that need a Context; only POST_LOGIN_GATEWAY is handled, so any
     * other tag returns null. Unlike the overload below there is no try/catch, so a JSONException
     * or database error from the login parser propagates to the caller instead of becoming an
     * ERROR entry.
     */
    fun returnResponseByType(typeId: Int, jsonResponse: String?, context: Context): HashMap<String, Any?>? {
        var toReturn: HashMap<String, Any?>? = null
        // A null or empty body skips parsing entirely and the method returns null, the same result
        // as an unhandled tag.
        if (jsonResponse != null && jsonResponse != "") {
            LOGGER.logInformation("API_RESPONSE", jsonResponse)
            when(typeId){
                EvvoniaApiTags.POST_LOGIN_GATEWAY -> {
                    toReturn = getLoginResponse(jsonResponse, context)
                }
            }
        }
        return toReturn
    }

    /**
     * Main dispatcher for tags that need no Context. It returns null for a null or empty body or
     * an unknown tag. It returns the parser's map on success, or a single-entry map {"ERROR" to
     * message} when parsing throws, so callers must check for the ERROR key before reading the
     * expected keys.
     */
    fun returnResponseByType(typeId: Int, jsonResponse: String?): HashMap<String, Any?>? {
        var toReturn: HashMap<String, Any?>? = null
        if (jsonResponse != null && jsonResponse != "") {
            LOGGER.logInformation("API_RESPONSE", jsonResponse)
            // Every parser below throws on a missing key or a wrong type (org.json getters), and
            // on a failed !! inside the builders; the two catch blocks turn all of these into the
            // ERROR map.
            try{
                when(typeId){
                    EvvoniaApiTags.GET_PROFILE -> {
                        toReturn = getProfileInfo(jsonResponse)
                    }
                    EvvoniaApiTags.GET_TODO_LIST -> {
                        toReturn = getTodoList(jsonResponse)
                    }
                    EvvoniaApiTags.PUT_PROFILE_IMAGE -> {
                        toReturn = getProfileImageResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_PRIVACY_NOTICE -> {
                        toReturn = getAgreementContent(jsonResponse)
                    }
                    EvvoniaApiTags.GET_DESK_LOGS -> {
                        toReturn = getDeskLogsResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_DESK_LOG_ENTRY -> {
                        toReturn = getDeskLogEntryResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_CALENDAR_LIST -> {
                        toReturn = getCalendarListResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_CALENDAR_ENTRY -> {
                        toReturn = getCalendarEntryResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_NEWS_LIST -> {
                        toReturn = getNewsListResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_NEWS_ENTRY -> {
                        toReturn = getNewsEntryResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_DIRECTORY_EMPLOYEES -> {
                        toReturn = getDirectoryEmployeesListResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_DIRECTORY_PROPERTY -> {
                        toReturn = getDirectoryPropertiesListResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_DIRECTORY_VENDORS -> {
                        toReturn = getDirectoryVendorsListResponse(jsonResponse)
                    }
                    EvvoniaApiTags.GET_DIRECTORY_EMPLOYEE_ENTRY -> {
                        toReturn = getDirectoryEmployeeEntry(jsonResponse)
                    }
                    EvvoniaApiTags.GET_DIRECTORY_PROPERTY_ENTRY -> {
                        toReturn = getDirectoryPropertyEntry(jsonResponse)
                    }
                    EvvoniaApiTags.GET_DIRECTORY_VENDOR_ENTRY -> {
                        toReturn = getDirectoryVendorEntry(jsonResponse)
                    }
                    EvvoniaApiTags.GET_ANDROID_VERSIONS -> {
                        // This parser returns nothing; it only writes the newest version into
                        // myPrefs.updateConfig, so toReturn stays null for this tag and callers
                        // should read the preference instead of the map.
                        getAndroidVersion(jsonResponse)
                    }
                    EvvoniaApiTags.PUT_PROPERTY -> {
                        // Parses an "apps" array at the top level of the body, not under "data",
                        // and returns it under "available_apps".
                        toReturn = getCurrentApps(jsonResponse)
                    }
                    EvvoniaApiTags.POST_CREATE_DEVICE -> {
                        toReturn = getCreatedDeviceId(jsonResponse)
                    }
                }
            }catch (exception: JSONException){
                // A JSONException means a key was missing or had the wrong type; the stack trace
                // is printed here, while the generic branch below only logs.
                exception.printStackTrace()
                LOGGER.logError("API", exception.message.toString() + ' '  + exception.cause?.message )
                // The message of the underlying cause is preferred when there is one, because it
                // is usually more specific than the wrapper's text; otherwise the exception's own
                // message is used, giving the text "null" when that message is null.
                val msg = if(exception.cause?.message != null) {
                    exception.cause!!.message!!
                }else{
                    exception.message.toString()
                }
                toReturn  = hashMapOf(
                    "ERROR" to msg
                )
            }catch (exception: Exception){
                // Catches everything else, for example a NullPointerException from a !! on an
                // unparsable date or a failed Room lookup, and reports it the same way as a JSON
                // error.
                LOGGER.logError("API", exception.message.toString() + ' ' + exception.cause?.message)
                val msg = if(exception.cause?.message != null) {
                    exception.cause!!.message!!
                }else{
                    exception.message.toString()
                }
                toReturn  = hashMapOf(
                    "ERROR" to msg
                )

            }
        }
        return toReturn
    }

    /**
     * Reads the profile block under "data". "active" and "onduty" stay raw ints (not booleans) and
     * are returned under their JSON key names.
     */
    private fun getProfileInfo(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val infoRoot = mainRoot.getJSONObject("data")
        val active = infoRoot.getInt("active")
        val onDuty = infoRoot.getInt("onduty")
        val phone = infoRoot.getString("phone")
        val email = infoRoot.getString("email")
        // Image path example: "../uploads/Img.PNG" becomes envEndPoint + "/uploads/img.png"; the
        // lowercase step also lowercases any directory names in the path.
        val imgUrl = myPrefs.envEndPoint + "/" + infoRoot.getString("profile_img").replace("../", "").toLowerCase()

        return hashMapOf(
            "active" to active,
            "onduty" to onDuty,
            "phone" to phone,
            "email" to email,
            "profile_img" to imgUrl
        )
    }

    /**
     * Returns the id the server gave the newly registered device under "id".
     */
    private fun getCreatedDeviceId(jsonResponse: String): HashMap<String, Any?>? {
        val toReturn = HashMap<String, Any?>()
        val mainRoot = JSONObject(jsonResponse)
        val idObj = mainRoot.getJSONObject("data")
        val deviceId = idObj.getInt("id")

        toReturn["id"] = deviceId
        // The id is also recorded on Crashlytics so later crash reports can be tied to this
        // device.
        FirebaseCrashlytics.getInstance().setCustomKey("Device_ID", deviceId.toString())

        return toReturn
    }

    private fun getTodoList(jsonResponse: String): HashMap<String, Any?>? {
        val mainRoot = JSONObject(jsonResponse)
        val todoRoot = mainRoot.getJSONArray("data")

        val toReturn = HashMap<String, Any?>()
        val todoList = arrayListOf<WorkOrder>()
        var todoObj: JSONObject?
        var desc: String
        var id: Int
        var createdAt: String
        var photoList: ArrayList<String>
        // takeIf skips the loop for a zero-length array so no index is ever read from an empty
        // array.
        todoRoot.length().takeIf { todoListSize -> todoListSize > 0 }?.let { todoListSize ->
            for (i in 0 until todoListSize){
                todoObj = todoRoot.getJSONObject(i)
                photoList = arrayListOf()
                // A fresh list is created per work order, so each WorkOrder owns its own list
                // holding the same fixed set of seven image URLs; nothing from the JSON feeds the
                // photos.
                Collections.addAll(
                    photoList,
                    "https://media-cdn.tripadvisor.com/media/photo-s/08/20/75/0d/hotel-contessa.jpg",
                    "https://s7d2.scene7.com/is/image/ihg/EVEN-Homepage-Hero-Midtown-East-1440x810-Desktop-Dec-2020",
                    "http://cache.marriott.com/Images/Brands/Brand_Page_2016_redesign/Hero_Images_all_brands/AC_Hotel_294064_extracted.jpg",
                    "https://www.tivolihotel.com/fileadmin/user_upload/Executive_double_city_1.jpg",
                    "http://hotelinnvestor.com/content/uploads/2015/09/grand-hotel-excelsior_masthead.jpg",
                    "https://www.thonhotels.com/siteassets/hoteller/norge/alta/thon-hotel-alta/thon-hotel-alta-resepsjon.jpg",
                    "https://www.hotelomm.com/wp-content/uploads/2013/01/slider-lobby-sala.jpg"
                )
                // The key is spelled "discription" in the payload; an empty value is shown as "No
                // description".
                desc = todoObj!!.getString("discription")
                desc = if(desc == "") "No description" else desc
                id = todoObj!!.getInt("id")
                createdAt = todoObj!!.getString("startdate")
                // Only id, description and start date come from the JSON; type 1, the title "Work
                // order" and the two icon names are constants.
                todoList.add(WorkOrder(id, 1, "Work order", desc, createdAt, "icon1", "icon2", photoList))
            }
        }

        toReturn["toDos"] = todoList

        return toReturn
    }

    /**
     * Builds the app list used after a property change. It performs the same mapping as
     * getLoginAvailableApps, but with a loop instead of recursion; changes to one should be
     * mirrored in the other.
     */
    private fun getCurrentApps(jsonResponse: String): HashMap<String, Any?>? {
        val toReturn = HashMap<String, Any?>()
        val mainRoot = JSONObject(jsonResponse)
        val appsRoot = mainRoot.getJSONArray("apps")

        val applications = arrayListOf<EvvoniaApp>()
        var app: JSONObject
        var appId: Int
        var appName: String
        var isNative: Boolean
        var defaultName: String
        var iconUrl: String
        var appKey: String
        var appUrlMobile: String
        appsRoot.length().takeIf { _appsListSize -> _appsListSize > 0}?.let { appsListSize ->
            for (i in 0 until appsListSize) {
                // The cast assumes each array element is an object; any other element type throws
                // ClassCastException, which the dispatcher turns into an ERROR map.
                app = appsRoot[i] as JSONObject
                //get app name
                appName = app.getString("name")
                appId = app.getInt("id")
                //check if we have native implementation for the app
                isNative = EvvoniaConfig.AVAILABLE_NATIVE_APPS.any { appId == it }
                // App id 44 is never added to the list, although isNative is still computed for
                // it.
                if (appId != 44) {
                    // Key example: name "Food & Drink" becomes "APPLICATION_Food_N_Drink" (each
                    // "&" replaced by "N", then spaces by underscores).
                    appKey = "APPLICATION_" + appName.replace("&".toRegex(), "N").replace(" ", "_")
                    iconUrl = "/images/icons/applications/app_icon_" + app.getString("short_name") + ".png"
                    defaultName = app.getString("name")
                    appUrlMobile = app.getString("url_mobile")
                    applications.add(EvvoniaApp(appId, appKey, iconUrl, defaultName, appUrlMobile, isNative))
                }
            }
        }
        toReturn["available_apps"] = applications
        return toReturn
    }

    /**
     * Returns the text of the agreement (privacy notice) under "content" exactly as sent, without
     * trimming.
     */
    private fun getAgreementContent(jsonResponse: String): HashMap<String, Any?>? {
        val mainRoot = JSONObject(jsonResponse)
        val content = mainRoot.getJSONObject("data").getString("content")
        return hashMapOf("content" to content)
    }

    /**
     * Builds the full Session from the login body. It returns {"session", "device_id"} on success,
     * or {"ERROR" to "NULL_PROPERTIES"} when the user has no properties. That early return happens
     * before myPrefs, the locale or Crashlytics are touched, so a failed login leaves those
     * unchanged. device_id carries the "device_registered" value as a string.
     */
    private fun getLoginResponse(jsonResponse: String, context: Context): HashMap<String, Any?>? {
        val toReturn = HashMap<String, Any?>()
        val mainRoot = JSONObject(jsonResponse)
        val deviceRegistered = mainRoot.getString("device_registered")
        val userRoot = mainRoot.getJSONObject("user")
        val appsRoot = mainRoot.getJSONArray("apps")
        var availableApps = getLoginAvailableApps(appsRoot)

        val userId = userRoot.getInt("id")
        val username = userRoot.getString("username")
        val jobTitleId = userRoot.getInt("jobtitle_id")
        var currentPropertyId = mainRoot.getInt("current_property")
        val userPreferences = mainRoot.getJSONArray("preferences")
        // The start app is the bookmarked app if the user still has access to it; otherwise the
        // fallback rules in the private getSelectedApp apply (see below).
        val userStartApp = getSelectedApp(getUserBookmarkPreferences(userPreferences), availableApps, jobTitleId)
        val language = getLanguageFromDb(userRoot.getInt("language_id"))
        // Default calling country id is the string "1" when the key is absent; a JSON null is read
        // by getString as the text "null", which is handled further down.
        val callingCountryId = if(userRoot.has("user_country_id")) userRoot.getString("user_country_id") else "1"

        val properties = mainRoot.getJSONArray("properties")
        val availableProperties = getAvailableProperties(properties)
        // Properties are needed before the session can be built, because the current property's
        // time zone is read from this map.
        if(availableProperties.isEmpty()){
            toReturn["ERROR"] = "NULL_PROPERTIES"
            return toReturn
        }else if(!availableProperties.containsKey(currentPropertyId)){
            // When the server's current_property is not among the available ones, the first key
            // yielded by the HashMap iterator is used; HashMap order is not the JSON order, so
            // this is not necessarily the first property in the array.
            currentPropertyId = availableProperties.entries.iterator().next().key
        }
        val userDepartmentId = userRoot.getInt("department_id")

        // Side effect: the chosen start app is persisted now, before the remaining required fields
        // are read, so a later missing key still leaves this preference written.
        myPrefs.userSelectedApp = userStartApp

        val token = mainRoot.getString("token")
        val firstName = userRoot.getString("first_name").trim()
        val lastName = userRoot.getString("last_name").trim()
        val email = userRoot.getString("email")
        val phone = userRoot.getString("phone")
        // Same URL building as the other profile images: endpoint prefix, "../" removed,
        // lowercased.
        val profileImage = myPrefs.envEndPoint + "/" + userRoot.getString("profile_img").replace("../", "").toLowerCase()
        val isOnDuty = userRoot.getInt("onduty") == 1
        // The preferences array is read a second time here; the same array already fed the
        // bookmark lookup above.
        val userLoginPref = getUserLoginPreferences(mainRoot.getJSONArray("preferences"))
        val companyId = userRoot.getInt("company_id")
        val primaryPropertyId = userRoot.getInt("primary_property_id")
        // Maps the text "null" (from a JSON null) to country id 1; any other non-numeric text
        // makes toInt throw.
        val userCallingCountry = getCallingCountryFromDb(if (callingCountryId != "null") callingCountryId.toInt() else 1)
        val jobTitle = getJobTitleFromDb(jobTitleId)
        // Onboarding is shown when the server's stored version is lower than the app's constant,
        // e.g. server 2 and ON_BOARDING_VERSION 3 gives true; an equal value gives false.
        val showOnboarding = mainRoot.getInt("onboarding_version") < EvvoniaConfig.ON_BOARDING_VERSION
        // True when the agreements array contains the privacy notice id, regardless of any other
        // field on that entry.
        val showPrivacyPolicy = showPrivacyAgreement(mainRoot.getJSONArray("agreements"))
        // Management status is derived only from the department id matching one of four configured
        // department constants.
        val isPrivileged = (userDepartmentId == EvvoniaConfig.DEPARTMENT_MANAGEMENT) || (userDepartmentId == EvvoniaConfig.DEPARTMENT_CORPORATE_MANAGEMENT) || (userDepartmentId == EvvoniaConfig.DEPARTMENT_CORPORATE_SUPPORT) || (userDepartmentId == EvvoniaConfig.DEPARTMENT_REGIONAL_MANAGEMENT)
        // The !! cannot fail here: currentPropertyId was forced into the map above and
        // getAvailableProperties always sets a time zone name, falling back to the device's
        // default.
        val timeZoneName = availableProperties[currentPropertyId]?.timeZoneName!!
        val userSession = Session(
            token, username, userId, firstName, lastName, null, email, phone, profileImage, userDepartmentId,
            isOnDuty, userLoginPref, userStartApp, availableApps, companyId, primaryPropertyId, currentPropertyId,
            availableProperties, language, userCallingCountry, jobTitle, selectedOnDuty = false,
            showOnBoarding = showOnboarding, showNotice =  showPrivacyPolicy,
            refreshActivity = false, isManagement = isPrivileged, selectedPropertyTimeZoneName = timeZoneName
        )

        // Changes the app locale to the user's language as a side effect of parsing; codeGoogle
        // must be non-null on the language row or this throws.
        LocaleSettings.changeLanguage(context, language.codeGoogle!!)
        FirebaseCrashlytics.getInstance().setUserId(userId.toString())
        // The device id comes from myPrefs, not from this response, so it reflects whatever was
        // stored before login.
        FirebaseCrashlytics.getInstance().setCustomKey("Device_ID", myPrefs.deviceId.toString())

        toReturn["session"] = userSession
        toReturn["device_id"] = deviceRegistered

        return  toReturn
    }

    /**
     * Reads the new image path from data.thumb.profile_img after an upload and returns it as a
     * full URL under "profile_img".
     */
    private fun getProfileImageResponse(jsonResponse: String): HashMap<String, Any?>? {
        val mainRoot = JSONObject(jsonResponse)
        val profileImage = myPrefs.envEndPoint + "/" + mainRoot
            .getJSONObject("data")
            .getJSONObject("thumb")
            .getString("profile_img")
            .replace("../", "").toLowerCase()
        return hashMapOf(
            "profile_img" to profileImage
        )
    }

    /**
     * Parses the desk log list under "logs". Each entry also receives the previous entry's raw
     * "last_activity" string, which getDeskLog parses into previousEntryDate, so the list order
     * from the server is what these comparisons reflect.
     */
    private fun getDeskLogsResponse(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val deskLogsRoot = mainRoot.getJSONArray("data")

        var current: JSONObject
        var previous: String? = null
        val deskLogs = arrayListOf<DeskLog>()

        deskLogsRoot.length().takeIf { deskLogsSize -> deskLogsSize > 0 }?.let { deskLogsSize ->
            var idx = 0
            do {
                current = deskLogsRoot.getJSONObject(idx)
                // The first entry keeps previous as null; later entries read index - 1. For three
                // logs, entry 0 gets null, entry 1 gets log 0's last_activity and entry 2 gets log
                // 1's.
                if(idx > 0){
                    previous = deskLogsRoot.getJSONObject(idx - 1).getString("last_activity")
                }

                // true makes getDeskLog read "last_activity" for lastTime, so list items must
                // carry that key.
                deskLogs.add(getDeskLog(current, previous, true))
                idx ++
            }while (idx < deskLogsSize)
        }

        return hashMapOf(
            "logs" to deskLogs
        )
    }

    /**
     * Single desk log: no previous entry and lastTime left null, so "last_activity" is not
     * required here.
     */
    private fun getDeskLogEntryResponse(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val deskLogEntry = mainRoot.getJSONObject("data")

        return hashMapOf(
            "log" to getDeskLog(deskLogEntry, null, false)
        )
    }

    /**
     * Single news item. Headline and body are trimmed here (the list parser does not trim them),
     * null img/weblink become "", and there is no previous date.
     */
    private fun getNewsEntryResponse(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val current = mainRoot.getJSONObject("data")
        val id = current.getInt("id")
        val headline = current.getString("headline").trim()
        val date = current.getString("postdate")
        val postDate = DateHelper.getDateFromDateString(date)
        val body = current.getString("body").trim()
        val tag = current.getInt("type_id")
        // isNull is true for a missing key as well as a JSON null, so either gives an empty
        // string.
        val media = if(current.isNull("img")) "" else current.getString("img")
        val link = if(current.isNull("weblink")) "" else current.getString("weblink")
        val postById = current.getInt("post_by")
        val postByName = current.getString("post_by_name")
        val editById = current.getInt("edit_by")
        val editByName = current.getString("edit_by_name")

        return hashMapOf(
            "news" to News(
                id, headline, postDate, body, tag,
                media, link, postById, postByName,
                editById, editByName, null
            )
        )
    }

    /**
     * Parses the news list under "news". Each item carries its own post date plus the previous
     * item's parsed post date, so consumers can compare neighbouring dates.
     */
    private fun getNewsListResponse(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val newsRoot = mainRoot.getJSONArray("data")

        var current: JSONObject
        var prev: JSONObject
        val news = arrayListOf<News>()
        var id: Int
        var headline: String
        var body: String
        var tag: Int
        var date: String
        var postDate: Date?
        var previousDate: String?
        var prevPostDate: Date?
        var media: String
        var link: String
        var postById: Int
        var postByName: String
        var editById: Int
        var editByName: String

        newsRoot.length().takeIf { newsSize -> newsSize > 0 }?.let { newsSize ->
            var idx = 0
            do {
                current = newsRoot.getJSONObject(idx)
                id = current.getInt("id")
                headline = current.getString("headline")
                date = current.getString("postdate")
                postDate = DateHelper.getDateFromDateString(date)
                body = current.getString("body")
                tag = current.getInt("type_id")
                media = if(current.isNull("img")) "" else current.getString("img")
                link = if(current.isNull("weblink")) "" else current.getString("weblink")
                postById = current.getInt("post_by")
                postByName = current.getString("post_by_name")
                // A null edit_by becomes 0 here, while edit_by_name must still be present.
                editById = if(current.isNull("edit_by")) 0 else current.getInt("edit_by")
                editByName = current.getString("edit_by_name")
                previousDate = null
                prevPostDate = null
                // Both previous values are reset each pass, so the first item always has a null
                // previous date.
                if(idx != 0){
                    prev = newsRoot.getJSONObject(idx - 1)
                    previousDate = prev.getString("postdate")
                    // The previous item's date is parsed again on each pass rather than reused
                    // from the last iteration; the result is the same, just computed twice.
                    prevPostDate = DateHelper.getDateFromDateString(previousDate!!)
                }

                news.add(
                    News(
                        id, headline, postDate!!, body, tag,
                        media, link, postById, postByName,
                        editById, editByName, prevPostDate
                    )
                )

                idx ++
            }while (idx < newsSize)
        }

        return hashMapOf(
            "news" to news
        )
    }

    /**
     * Single calendar event: allGiven = true means the day_from/day_to range is not read and stays
     * null.
     */
    private fun getCalendarEntryResponse(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val eventRoot = mainRoot.getJSONObject("data")

        return hashMapOf(
            "event" to getCalendar(eventRoot, null, true)
        )
    }

    /**
     * Parses the event list under "events". Each event gets the previous event's raw "day_from"
     * string, so list items must carry day_from and day_to.
     */
    private fun getCalendarListResponse(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val calendarRoot = mainRoot.getJSONArray("data")

        var current: JSONObject
        var previous: String? = null
        val events = arrayListOf<CalendarEvent>()

        calendarRoot.length().takeIf { calendarSize -> calendarSize > 0 }?.let { calendarSize ->
            var idx = 0
            do{
                current = calendarRoot.getJSONObject(idx)
                // Reset each pass so the first event always has no previous date.
                previous = null
                if(idx > 0){
                    previous = calendarRoot.getJSONObject(idx -1).getString("day_from")
                }

                events.add(getCalendar(current, previous, false))
                idx ++
            }while (idx < calendarSize)
        }

        return hashMapOf(
            "events" to events
        )
    }

    /**
     * Builds employee directory rows under "directories"; the subtitle is empty and the full User
     * is nested as employee.
     */
    private fun getDirectoryEmployeesListResponse(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val dbRoot = mainRoot.getJSONArray("data")

        var dbObj: JSONObject
        var suffix: String

        val dbList = arrayListOf<Directory>()
        dbRoot.length().takeIf { dbSize -> dbSize > 0 }?.let { dbSize ->
            var idx = 0
            do{
                dbObj = dbRoot.getJSONObject(idx)
                // A null or missing suffix is treated as empty, so no trailing space is added.
                suffix = if(dbObj.isNull("suffix")) "" else dbObj.getString("suffix")
                // Display name is first and last name joined by a space, with the suffix appended
                // after another space only when non-empty.
                val fullName = dbObj.getString("first_name") + ' ' + dbObj.getString("last_name") + (if(suffix.isNotEmpty()) " $suffix" else "")
                val imageUrl = myPrefs.envEndPoint + "/" + dbObj.getString("profile_img").replace("../", "").toLowerCase()

                dbList.add(
                    Directory(
                        fullName, "", imageUrl, Directory.TYPE_EMPLOYEE,
                        employee = getEmployee(dbObj)
                    )
                )
                idx ++
            } while (idx < dbSize)
        }

        return hashMapOf(
            "directories" to dbList
        )
    }

    /**
     * Single employee entry, returned under "user" (not "employee").
     */
    private fun getDirectoryEmployeeEntry(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val dbRoot = mainRoot.getJSONObject("data")

        return hashMapOf(
            "user" to getEmployee(dbRoot)
        )
    }

    /**
     * Builds property directory rows: subtitle is "city, state_abbrev", and city and state_abbrev
     * must be present here even though getProperty tolerates nulls.
     */
    private fun getDirectoryPropertiesListResponse(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val dbRoot = mainRoot.getJSONArray("data")

        var dbObj: JSONObject
        var imageUrl: String

        val dbList = arrayListOf<Directory>()
        dbRoot.length().takeIf { dbSize -> dbSize > 0 }?.let { dbSize ->
            var idx = 0
            do {
                dbObj = dbRoot.getJSONObject(idx)
                val name = dbObj.getString("name")
                val region = dbObj.getString("city") + ", " + dbObj.getString("state_abbrev")
                // The brand icon is a file name appended to a fixed asset base URL, not resolved
                // against envEndPoint.
                imageUrl = "https://assets.example/mobile/brand_icons_named/" + dbObj.getString("brand_icon")
                dbList.add(
                    Directory(
                        name, region, imageUrl, Directory.TYPE_PROPERTY,
                        property = getProperty(dbObj)
                    )
                )

                idx ++
            }while (idx < dbSize)
        }
        return hashMapOf(
            "directories" to dbList
        )
    }

    private fun getDirectoryPropertyEntry(jsonResponse: String): HashMap<String, Any?>? {
        val mainRoot = JSONObject(jsonResponse)
        val dbRoot = mainRoot.getJSONObject("data")

        return hashMapOf(
            "property" to getProperty(dbRoot)
        )
    }

    /**
     * Builds vendor directory rows with the short details as subtitle and the full Vendor nested.
     */
    private fun getDirectoryVendorsListResponse(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val dbRoot = mainRoot.getJSONArray("data")

        var dbObj: JSONObject
        var imageUrl: String

        val dbList = arrayListOf<Directory>()
        dbRoot.length().takeIf { dbSize -> dbSize > 0 }?.let { dbSize ->
            var idx = 0
            do{
                dbObj = dbRoot.getJSONObject(idx)
                val vendorName = dbObj.getString("name")
                // A missing or null short_details gives an empty subtitle.
                val description= if(dbObj.isNull("short_details")) "" else dbObj.getString("short_details")
                imageUrl = myPrefs.envEndPoint + "/" + dbObj.getString("profile_img").replace("../", "").toLowerCase()

                dbList.add(
                    Directory(
                        vendorName, description, imageUrl, Directory.TYPE_VENDOR,
                        vendor = getVendor(dbObj)
                    )
                )

                idx ++
            }while (idx < dbSize)
        }
        return hashMapOf(
            "directories" to dbList
        )
    }

    /**
     * Single vendor entry, returned under "vendor".
     */
    private fun getDirectoryVendorEntry(jsonResponse: String): HashMap<String, Any?>?{
        val mainRoot = JSONObject(jsonResponse)
        val dbRoot = mainRoot.getJSONObject("data")

        return hashMapOf("vendor" to getVendor(dbRoot))
    }

    /**
     * Reads only the first element of "data" (assumed to be the current release) and stores it in
     * myPrefs.updateConfig as Gson JSON; an empty array leaves the preference untouched.
     */
    private fun getAndroidVersion(jsonResponse: String) {
        val root = JSONObject(jsonResponse).getJSONArray("data")

        if(root.length() > 0){
            val dataItem = root.getJSONObject(0)
            val gson = Gson()

            // A failed release_date parse passes whatever DateHelper returns into AndroidVersion;
            // no check is made here.
            myPrefs.updateConfig = gson.toJson(AndroidVersion(
                dataItem.getLong("version_code"),
                dataItem.getInt("priority_level"),
                DateHelper.getDateFromDateTimeString(dataItem.getString("release_date"))
            ))
        }
    }

    /**
     * Public helper that copies a flat JSON object into a String map. getString coerces non-string
     * values to text, so 5 becomes "5" and a nested object becomes its JSON text. The map is
     * pre-sized to the key count.
     */
    fun jsonObjectsToHashMap(jsonObject: JSONObject): HashMap<String, String> {
        return jsonObject.keys().asSequence().associateTo(HashMap(jsonObject.length())) { it to jsonObject.getString(it) }
    }

    /**
     * Builds one CalendarEvent. allGiven true skips the day range fields; previous is the raw
     * day_from of the neighbouring list item, parsed here into previousEntryDate.
     */
    private fun getCalendar(
        current: JSONObject,
        previous: String?,
        allGiven: Boolean
    ): CalendarEvent{
        val id = current.getInt("id")
        val title = current.getString("name")
        val description = current.getString("description")
        val eventPrivacy = current.getInt("privacy")
        // Department rule: any non-zero privacy forces 0; otherwise a null department_id gives 10;
        // otherwise the given id. E.g. privacy 1 gives 0, privacy 0 with null gives 10, and
        // privacy 0 with 4 gives 4.
        val department = if(eventPrivacy != 0) 0 else if(current.isNull("department_id")) 10 else current.getInt("department_id")
        val allDay = current.getInt("all_day") != 0
        val tag = current.getInt("type_id")
        val postByName = current.getString("post_by_name")
        val postByImg = myPrefs.envEndPoint + "/" + current.getString("post_by_profile_img").replace("../", "").toLowerCase()
        val postDate = DateHelper.getDateFromDateTimeString(current.getString("created"))
        val startDate = DateHelper.getDateFromDateTimeString(current.getString("start"))
        val endDate = DateHelper.getDateFromDateTimeString(current.getString("end"))
        var dayFrom: Date? = null
        var dayTo: Date? = null
        // Only list responses carry day_from/day_to, so they are read only when allGiven is false.
        if(!allGiven){
            dayFrom = DateHelper.getDateFromDateTimeString(current.getString("day_from"))
            dayTo = DateHelper.getDateFromDateTimeString(current.getString("day_to"))
        }
        val cycleId = current.getInt("repeat_id")
        // A non-repeating event (null repeat_end) uses its own end time as the cycle end.
        val cycleEnd = DateHelper.getDateFromDateTimeString(if(current.isNull("repeat_end")) current.getString(
                    "end") else current.getString("repeat_end"))
        // previous uses the date-time parser, matching the day_from format it was read from.
        val previousEntryDate = if(previous != null) DateHelper.getDateFromDateTimeString(previous) else null

        return CalendarEvent(
            id, title, description, department, allDay, tag, postByName, postByImg, postDate,
            startDate, endDate, dayFrom, dayTo, cycleId, cycleEnd, previousEntryDate
        )
    }

    /**
     * Builds one DeskLog from a log object, shared by the list and single-entry parsers. post_by
     * is required, deactivatedby is optional, and read_by and replies arrays are required and
     * parsed by the helpers below.
     */
    private fun getDeskLog(
        current: JSONObject,
        previous: String?,
        includePostDate: Boolean
    ): DeskLog {
        val postBy = current.getJSONObject("post_by")
        // A missing key or JSON null both count as "not deactivated", leaving the three
        // deactivation fields null.
        val hasDeactivate = !current.isNull("deactivatedby")
        val deactivatedBy = if(hasDeactivate) current.getJSONObject("deactivatedby") else null

        val id = current.getInt("id")
        val active = current.getInt("active") == 1
        val headline = current.getString("headline").trim()
        val body = current.getString("body").trim()
        val postById = postBy.getInt("user_id")
        val postByFirstName = postBy.getString("first_name")
        val postByLastName = postBy.getString("last_name")
        val postByImg = myPrefs.envEndPoint + "/" + postBy.getString("profile_img").replace("../", "").toLowerCase()
        val postDate = DateHelper.getDateFromDateTimeString(current.getString("postdate"))
        val startDate = DateHelper.getDateFromDateTimeString(current.getString("startdate"))
        // Only the list path asks for last_activity; the single entry passes false and gets null.
        val lastTime = if(includePostDate) DateHelper.getDateFromDateTimeString(current.getString("last_activity")) else null
        val deactivatedById = if(hasDeactivate) deactivatedBy!!.getInt("user_id") else null
        val deactivatedFirstName = if(hasDeactivate) deactivatedBy!!.getString("first_name") else null
        val deactivatedLastName = if(hasDeactivate) deactivatedBy!!.getString("last_name") else null
        // complaint_id is optional and kept as null rather than 0 when absent.
        val complaintId = if(current.isNull("complaint_id")) null else current.getInt("complaint_id")
        val readBy = getDeskLogReadBy(current)
        val replies = getDeskLogReplies(current)
        val previousEntryDate = if(previous != null) DateHelper.getDateFromDateTimeString(previous) else null

        return DeskLog(
            id, active, headline, body, postById, postByFirstName, postByLastName, postByImg,
            postDate, startDate, lastTime, deactivatedById, deactivatedFirstName,
            deactivatedLastName, complaintId, readBy, replies, previousEntryDate
        )
    }

    /**
     * Converts the "replies" array into CommentEntry objects in array order. Each reply also
     * carries the previous reply's parsed postdate, and the first reply has none.
     */
    private fun getDeskLogReplies(current: JSONObject): ArrayList<CommentEntry> {
        val repliesRoot = current.getJSONArray("replies")
        val replies = ArrayList<CommentEntry>()
        var reply: JSONObject
        var post: JSONObject

        // Recursive walk: repliesSize is the last valid index, not the count. With 3 replies it is
        // called with (0, 2), recurses to 1 and 2, and stops once idx reaches 2.
        fun populateReply(idx: Int, repliesSize: Int, repliesArray: JSONArray){
            reply = repliesArray.getJSONObject(idx)
            post = reply.getJSONObject("post_by")
            replies.add(
                CommentEntry(
                    post.getInt("user_id"),
                    post.getString("first_name"),
                    post.getString("last_name"),
                    myPrefs.envEndPoint + "/" + post.getString("profile_img").replace("../", "").toLowerCase(),
                    reply.getString("reply").trim(),
                    DateHelper.getDateFromDateTimeString(reply.getString("postdate")),
                    previousEntryDate = if(idx != 0) DateHelper.getDateFromDateTimeString(repliesArray.getJSONObject(idx - 1)
                        .getString("postdate")) else null
                )
            )
            // Recursion depth equals the number of replies, one frame per element.
            if(idx < repliesSize){ populateReply(idx + 1, repliesSize, repliesArray) }
        }

        // An empty array never calls populateReply, so the result is an empty list.
        repliesRoot.length().takeIf { rSize -> rSize > 0 }?.let { repliesSize ->
            populateReply(0, (repliesSize - 1), repliesRoot)
        }

        return replies
    }

    /**
     * Collects the user ids in "read_by" into a set, so duplicate ids collapse to one entry.
     */
    private fun getDeskLogReadBy(current: JSONObject): HashSet<Int> {
        val readByRoot = current.getJSONArray("read_by")
        val readBy = HashSet<Int>()

        fun populateReadByUIDs(idx: Int, readBySize: Int){
            readBy.add(readByRoot.getInt(idx))
            if(idx < readBySize) { populateReadByUIDs(idx + 1, readBySize) }
        }

        // The helper receives the last index (length - 1); e.g. 4 ids gives calls for indices 0
        // through 3.
        readByRoot.length().takeIf { rSize -> rSize > 0 }?.let {
            populateReadByUIDs(0, it - 1)
        }

        return readBy
    }

    /**
     * Builds a User from an employee object. DOB and employment_start are optional dates,
     * user_properties is a required array, and country and job title come from the local database.
     */
    private fun getEmployee(dbObj: JSONObject): User{
        // get dob of employee
        val dob =
            if (dbObj.has("DOB") && !dbObj.isNull("DOB")) {
                DateHelper.getDateFromDateString(dbObj.getString("DOB"))
            } else {
                null
            }
        val employmentStart =
            if (dbObj.has("employment_start") && !dbObj.isNull("employment_start")) {
                DateHelper.getDateFromDateString(dbObj.getString("employment_start"))
            } else {
                null
            }

        // get properties of employee
        var dbProperty: JSONObject
        // Each listed property is stored with only id, name and brand icon URL; no address data is
        // read for it.
        val properties = arrayListOf<Property>()
        val dbProperties = dbObj.getJSONArray("user_properties")
        dbProperties.length().takeIf { dpSize -> dpSize > 0 }?.let { dpSize ->
            var idx = 0
            do {
                dbProperty = dbProperties.getJSONObject(idx)
                properties.add(
                    Property(
                        dbProperty.getInt("id"),
                        dbProperty.getString("name"),
                        "https://assets.example/mobile/brand_icons_named/" + dbProperty.getString("brand_icon")
                    )
                )
                idx ++
            }while (idx < dpSize)
        }

        // The user's country id defaults to 1 when null; jobtitle_id must be present and must
        // exist in the job title table.
        return User(
            dbObj.getInt("id"),
            dbObj.getString("first_name"),
            dbObj.getString("last_name"),
            if(!dbObj.isNull("suffix")) dbObj.getString("suffix") else "",
            bio = if(!dbObj.isNull("bio")) dbObj.getString("bio") else null,
            myPrefs.envEndPoint + "/" + dbObj.getString("profile_img").replace("../", "").toLowerCase(),
            dbObj.getString("email"),
            dbObj.getString("phone"),
            dbObj.getInt("department_id"),
            dob, employmentStart, properties,
            countryDbo = getCallingCountryFromDb(
                if(!dbObj.isNull("user_country_id")) dbObj.getInt("user_country_id") else 1
            ), jobTitleDbo = getJobTitleFromDb(dbObj.getInt("jobtitle_id"))
        )
    }

    /**
     * Builds a full Property from a directory object. Street, city and state may be null, but zip
     * must be a number; the country defaults to id 1.
     */
    private fun getProperty(dbObj: JSONObject): Property{
        val street = if(!dbObj.isNull("street")) dbObj.getString("street") else ""
        val city = if(!dbObj.isNull("city")) dbObj.getString("city") else ""
        val stateAbbr = if(!dbObj.isNull("state_abbrev")) dbObj.getString("state_abbrev") else ""
        val zip = dbObj.getInt("zip")
        // Address assembly: "1 Main St", "Springfield", "IL", 62701 gives "1 Main St, Springfield,
        // IL 62701". A blank street leaves a leading ", " and zip 0 is omitted.
        val address = (if(street.isNotBlank()) street else "") +
                (if(city.isNotBlank()) ", $city" else "") +
                (if(stateAbbr.isNotBlank()) ", $stateAbbr" else "") +
                (if(zip != 0) " $zip" else "")

        return Property(
            dbObj.getInt("id"),
            dbObj.getString("name"),
            "https://assets.example/mobile/brand_icons_named/" + dbObj.getString("brand_icon"),
            dbObj.getString("brand_name"),
            dbObj.getString("description"),
            myPrefs.envEndPoint + "/" + dbObj.getString("profile_img").replace("../", "").toLowerCase(),
            street, city, stateAbbr, zip, address, dbObj.getString("latlng"), dbObj.getString("email"),
                getCallingCountryFromDb(if(!dbObj.isNull("property_country_id")) dbObj.getInt("property_country_id") else 1),
            dbObj.getString("phone"), dbObj.getString("fax"), dbObj.getString("tollfree"), dbObj.getString("website")
        )
    }

    /**
     * Builds a Vendor. Most text fields default to "" when null, and the state is read from
     * "state" rather than "state_abbrev". A null zip becomes 0 and is then left out of the
     * address.
     */
    private fun getVendor(dbObj: JSONObject): Vendor{
        val street = if(!dbObj.isNull("street")) dbObj.getString("street") else ""
        val city = if(!dbObj.isNull("city")) dbObj.getString("city") else ""
        val stateAbbr = if(!dbObj.isNull("state")) dbObj.getString("state") else ""
        // Zip must be numeric when present; getInt throws on non-numeric text.
        val zip = if(!dbObj.isNull("zip")) dbObj.getInt("zip") else 0
        val address = (if(street.isNotBlank()) street else "") +
                (if(city.isNotBlank()) ", $city" else "") +
                (if(stateAbbr.isNotBlank()) ", $stateAbbr" else "") +
                (if(zip != 0) " $zip" else "")

        return Vendor(
            dbObj.getInt("id"),
            dbObj.getInt("department_id"),
            dbObj.getString("name"),
            if(!dbObj.isNull("short_details")) dbObj.getString("short_details") else "",
            if(!dbObj.isNull("description")) dbObj.getString("description") else "",
            if(!dbObj.isNull("email")) dbObj.getString("email") else "",
            if(!dbObj.isNull("website")) dbObj.getString("website") else "",
            myPrefs.envEndPoint + "/" + dbObj.getString("profile_img").replace("../", "").toLowerCase(),
            if(!dbObj.isNull("contact")) dbObj.getString("contact") else "",
            if(!dbObj.isNull("phone")) dbObj.getString("phone") else "",
            if(!dbObj.isNull("tollfree")) dbObj.getString("tollfree") else "",
            if(!dbObj.isNull("fax")) dbObj.getString("fax") else "",
            street, city, stateAbbr, zip, address, getCallingCountryFromDb(if(!dbObj.isNull("property_country_id")) dbObj.getInt("property_country_id") else 1)
        )
    }

    /**
     * Chooses the login start app. It returns favoriteApp if the user has it; otherwise app 28 if
     * present; otherwise the first app's id, or 0 for an empty list. E.g. favorite 12 with apps
     * [5, 28] gives 28, and with apps [5, 9] gives 5.
     */
    private fun getSelectedApp(favoriteApp: Int, evvoniaApps: ArrayList<EvvoniaApp>, jobTitleId: Int): Int {
        var selectedApp = favoriteApp
        // NA is the fallback id, the first app in list order; it is also what gets logged as the
        // view id when the favorite is found.
        val NA = if(!evvoniaApps.isEmpty()) evvoniaApps[0].appID else 0

        var dosExists = false
        var utilityExists = false
        evvoniaApps.forEach { app ->
            if (app.appID == favoriteApp) {
                utilityExists = true
                LOGGER.fabricSetAppView(NA, app.defaultName, jobTitleId)
            } else if (app.appID == 28) {
                dosExists = true
            }
        }

        // Only when the favorite is absent does the fallback order (app 28, then first app) apply.
        if (!utilityExists) {
            selectedApp = if (dosExists) 28 else NA
        }

        return selectedApp
    }

    /**
     * Public variant that revalidates an already selected app against a new app list. It keeps
     * current when present; otherwise it returns app 28 if present, else the first app's id, or 0
     * for an empty list. The NA reassignment inside the loop only happens when current is found,
     * in which case preSet is not replaced.
     */
    fun getSelectedApp(evvoniaApps: ArrayList<EvvoniaApp>, jobTitleID: Int, current: Int): Int {
        var preSet = current
        var NA = if(!evvoniaApps.isEmpty()) evvoniaApps[0].appID else 0

        var dosExists = false
        var utilityExists = false

        // The loop checks all apps; the first branch wins, so when current is itself 28 dosExists
        // stays false, which does not matter because utilityExists is then true.
        evvoniaApps.forEach { app ->
            if (app.appID == current) {
                utilityExists = true
                NA = 28
                LOGGER.fabricSetAppView(28, app.defaultName, jobTitleID)
            } else if (app.appID == 28) {
                dosExists = true
            }
        }
        // E.g. current 7 with apps [3, 28] gives 28; with apps [3, 5] gives 3.
        if (!utilityExists) {
            preSet = if (dosExists) 28 else NA
        }
        return preSet
    }

    /**
     * Parses the login "apps" array into EvvoniaApp objects in array order, skipping app id 44. It
     * uses recursion with the last index as the stop bound, like the desk log helpers.
     */
    private fun getLoginAvailableApps(appRoot: JSONArray): ArrayList<EvvoniaApp> {
        val availableApps = ArrayList<EvvoniaApp>()
        var appCurrent: JSONObject
        var isNative: Boolean
        var appName: String
        var appKey: String
        var appIcon: String
        var appDefaultName: String
        var appUrlMobile: String
        var appId: Int

        // appRootSize is the last index: for 3 apps it is called as process(0, 2) and recurses
        // through indices 1 and 2.
        fun process(idx: Int, appRootSize: Int){
            appCurrent = appRoot.get(idx) as JSONObject
            appId = appCurrent.getInt("id")
            //check if we have native implementation for the app
            isNative = EvvoniaConfig.AVAILABLE_NATIVE_APPS.any { appId == it }
            //get app name
            appName = appCurrent.getString("name")
            // The skipped id is still visited, so the recursion continues past it to the next
            // element.
            if (appId != 44) {
                appKey = "APPLICATION_" + appName.replace("&".toRegex(), "N").replace(" ", "_")
                appIcon = "/images/icons/applications/app_icon_" + appCurrent.getString("short_name") + ".png"
                appDefaultName = appCurrent.getString("name")
                appUrlMobile = appCurrent.getString("url_mobile")

                availableApps.add(
                    EvvoniaApp(
                        appId, appKey, appIcon, appDefaultName,
                        appUrlMobile, isNative
                    )
                )
            }
            // The recursive call is outside the id check, so it runs for every element, including
            // skipped ones.
            if(idx < appRootSize){ process(idx + 1, appRootSize) }
        }

        appRoot.length().takeIf { appRootSize -> appRootSize > 0 }?.let { appRootSize ->
            process(0, appRootSize - 1)
        }

        return availableApps
    }

    /**
     * Maps the on-duty preference to an EvvoniaApiTags constant. It scans for the first entry
     * whose id is PREF_ID_ON_DUTY and whose value is "0" to "3"; a matching id with any other
     * value keeps scanning, and no match gives ON_DUTY_PREF_UNSET.
     */
    private fun getUserLoginPreferences(userPref: JSONArray): Int{
        if(userPref.length() > 0){
            var item: JSONObject

            fun populate(
                idx: Int,
                size: Int
            ): Int {
                item = userPref.getJSONObject(idx)
                if(item.has("id")){
                    // Entries without an "id" are skipped rather than treated as an error.
                    if(item.getInt("id") == EvvoniaApiTags.PREF_ID_ON_DUTY){
                        if(item.has("value")){
                            when(item.getString("value")) {
                                "0" -> return EvvoniaApiTags.ON_DUTY_PREF_UNSET
                                "1" -> return EvvoniaApiTags.ON_DUTY_PREF_AUTO
                                "2" -> return EvvoniaApiTags.ON_DUTY_PREF_ASK
                                "3" -> return EvvoniaApiTags.ON_DUTY_PREF_NEVER
                            }
                        }
                    }
                }
                // After the last index the search ends with UNSET; e.g. a 2-element array is
                // checked at 0, then 1, then returns UNSET.
                return if(idx < size) populate(idx + 1, size) else EvvoniaApiTags.ON_DUTY_PREF_UNSET
            }

            userPref.length().takeIf {pSize -> pSize > 0}?.let {pSize ->
                return populate(0, pSize -1)
            }
        }

        return EvvoniaApiTags.ON_DUTY_PREF_UNSET
    }

    /**
     * Returns the bookmarked app id from the preferences, or 28 when no entry has PREF_ID_BOOKMARK
     * with a value. The first matching entry wins.
     */
    private fun getUserBookmarkPreferences(userPref: JSONArray): Int{
        if(userPref.length() > 0){
            var item: JSONObject
            fun check(
                idx: Int,
                size: Int
            ): Int {
                item = userPref.getJSONObject(idx)
                if(item.has("id")){
                    if(item.getInt("id") == EvvoniaApiTags.PREF_ID_BOOKMARK){
                        if(item.has("value")){
                            // A non-numeric value makes toInt throw; at login this propagates out
                            // of the Context dispatcher, which has no catch.
                            return item.getString("value").toInt()
                        }
                    }
                }

                // The default start app id 28 is used both when the list ends without a match and
                // when the array is empty.
                return if(idx < size) check(idx + 1, size) else 28
            }

            userPref.length().takeIf { pSize -> pSize > 0 }?.let { pSize ->
                return check(0, pSize -1)
            }
        }

        return 28
    }

    /**
     * Maps property id to a lightweight Property (id, name, icon, time zone). A duplicate id
     * overwrites the earlier entry, and an empty array yields an empty map, which the login parser
     * treats as an error.
     */
    private fun getAvailableProperties(propertyRoot: JSONArray): HashMap<Int, Property>{
        val availableProperties = HashMap<Int, Property>()

        fun populate(propertyIndex: Int, propertyRootSize: Int){
            val current = propertyRoot.getJSONObject(propertyIndex)
            availableProperties[current.getInt("id")] = Property(
                current.getInt("id"),
                current.getString("name"),
                "https://assets.example/mobile/brand_icons_named/" + current.getString("brand_icon"),
                timeZoneName = if(current.has("time_zone_name") && !current.isNull("time_zone_name"))
                    current.getString("time_zone_name") else
                    TimeZone.getDefault().id
            )
            // propertyRootSize is the last index, so recursion stops after that element.
            if(propertyIndex < propertyRootSize){ populate(propertyIndex + 1, propertyRootSize)}
        }

        propertyRoot.length().takeIf { propertyRootSize -> propertyRootSize > 0 }?.let { propertyRootSize ->
            populate(0, propertyRootSize - 1)
        }

        return availableProperties
    }

    private fun getLanguageFromDb(languageId: Int): LanguageDBO {
        // unsupported languages fall back to language id 1
        return myDB.languageDao().getLanguageById(
            if (EvvoniaConfig.SUPPORTED_TRANSLATION.contains(languageId)) languageId else 1
        )
    }

    /**
     * Synchronous lookup; the calling thread performs the database read.
     */
    private fun getCallingCountryFromDb(countryId: Int): CountryDBO{
            return myDB.countryDao().queryById(countryId)
    }

    /**
     * Synchronous job title read; a missing id depends on the DAO's behaviour, which is not
     * handled here.
     */
    private fun getJobTitleFromDb(jobTitleId: Int): JobTitleDBO{
        return myDB.jobTitleDao().getJobTitleById(jobTitleId)
    }

    /**
     * Returns true as soon as any agreement object has the LEGAL_PRIVACY_NOTICE id; an empty array
     * gives false.
     */
    private fun showPrivacyAgreement(agreementsRoot: JSONArray): Boolean{
        if(agreementsRoot.length() > 0){
            agreementsRoot.length().takeIf { size -> size > 0 }?.let { size ->
                var idx = 0
                do{
                    // Each agreement element must be an object with an integer "id", or the login
                    // parse throws.
                    if(agreementsRoot.getJSONObject(idx).getInt("id") == EvvoniaApiTags.LEGAL_PRIVACY_NOTICE){
                        return true
                    }
                    idx ++
                }while (idx < size)
            }
        }
        return false
    }


}
