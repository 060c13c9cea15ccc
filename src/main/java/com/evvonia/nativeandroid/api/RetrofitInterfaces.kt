package com.evvonia.nativeandroid.api

import com.evvonia.nativeandroid.models.LoginObject

import java.util.ArrayList
import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 **********************************************************************************************************************
 * The endpoints of our API and interface model for Retrofit deserialization.
 *
 * The object model behaves as an interface for our data from the server.
 *
 **********************************************************************************************************************
 */

interface RetrofitInterfaces {

    /**
     ******************************************************************************************************************
     * Gateway Interfaces
     ******************************************************************************************************************
     */
    // authenticate mobile user through the gateway
    @POST("gateway/mobile_login")
    fun loginGateway(@Body login: LoginObject): Call<HashMap<String, Any>>

    // logout of gateway
    @POST("gateway/mobile_logout")
    fun logoutDevice(@Header("X-Api-Key") api_key: String, @Body language: HashMap<String, String>): Call<Void>

    // switches the session property
    @PUT("gateway/updateProperty")
    fun updateSessionProperty(@Header("X-Api-Key") api_key: String, @Body property: HashMap<String, String> ): Call<HashMap<String, Any>>

    // switches the session language
    @PUT("gateway/updateLanguage")
    fun updateSessionLanguage(@Header("X-Api-Key") api_key: String, @Body language: HashMap<String, String>): Call<Void>

    // returns calendar events
    @GET("gateway/mobile_calendar")
    fun getCalendarEvents(@Header("X-Api-Key") api_key: String, @Query("username") username: String, @Query("property_id") property_id: Int, @Query("date") month: String, @Query("limit_to_fields") fields: String): Call<HashMap<String, Any>>


    /**
     ******************************************************************************************************************
     * Current User Interfaces
     ******************************************************************************************************************
     */
    // grabs details about current user profile
    @GET("users/{user_id}")
    fun getUserProfile(@Header("X-Api-Key") api_key: String, @Path("user_id") user_id: Int, @Query("columns") query: String): Call<HashMap<String, Any>>

    // update preferences of logged in user
    @POST("users/{user_id}/preferences")
    fun updatePreferences(@Header("X-Api-Key") api_key: String, @Path("user_id") user_id: Int, @Body preferences: HashMap<String, String>): Call<Void>

    // update profile of logged in user
    @PUT("users/{user_id}")
    fun updateUserProfile(@Header("X-Api-Key") api_key: String, @Path("user_id") user_id: Int, @Body profile: HashMap<String, String>): Call<Void>

    // post a new user profile picture
    @PUT("users/profile/photo")
    fun updateUserPicture(@Header("X-Api-Key") apiKey: String, @Body image: HashMap<String, String>): Call<HashMap<String, Any>>

    // register the device of the logged in user
    @POST("devices/login")
    fun createDevice(@Header("X-Api-Key") api_key: String, @Body device: HashMap<String, String>): Call<HashMap<String, Any>>

    // remove existing device from registered device
    @DELETE("devices/{device_id}")
    fun deleteDevice(@Header("X-Api-Key") api_key: String, @Path("device_id") device_id: Int): Call<Void>


    /**
     ******************************************************************************************************************
     * General Interfaces
     ******************************************************************************************************************
     */
    // authenticate user
    @POST("login")
    fun authenticateUser(@Header("X-Api-Key") api_key: String, @Body loginInfo: HashMap<String, String>): Call<Void>

    // accept user agreements
    @POST("agreements/{ids}/accept")
    fun acceptUserAgreements(@Header("X-Api-Key") api_key: String, @Path("ids") agreementIds: String): Call<Void>

    // get agreements by ID
    @GET("agreements/{id}")
    fun getAgreementById(@Header("X-Api-Key") api_key: String, @Path("id") id: Int): Call<HashMap<String, Any>>

    // update on-boarding information
    @POST("onboarding/version")
    fun updateOnBoarding(@Header("X-Api-Key") api_key: String, @Body onboarding: HashMap<String, String>): Call<Void>

    // get a list of work orders for user logged in
    @GET("workorders")
    fun getWorkOrders(@Header("X-Api-Key") apiKey: String, @Query("property_id") property_id: Int, @Query("limit") limit: Int, @Query("order_by") order: String): Call<HashMap<String, Any>>

    /**
     ******************************************************************************************************************
     * Desk Logs Interfaces
     ******************************************************************************************************************
     */
    // get desk log by its id
    @GET("desklogs/{id}")
    fun getDeskLogById(@Header("X-Api-Key") api_key: String, @Path("id") id: Int, @Query("post_by") post_by: String, @Query("replies") replies: String, @Query("read_by") read_by: String, @Query("time_zone") timezone: String): Call<HashMap<String, Any>>

    // get all current desk logs for current user
    @GET("desklogs/by_reply")
    fun getCurrentDeskLogs(@Header("X-Api-Key") api_key: String, @Query("read_by") read_by: String, @Query("replies") replies: String, @Query("active") active: Int, @Query("filter_property") property_id: Int, @Query("filter_date") date: String, @Query("page") pageNumber: Int, @Query("limit") limit: Int, @Query("time_zone") timezone: String): Call<HashMap<String, Any>>

    // get all soon to be current desk logs for current user
    @GET("desklogs/by_reply")
    fun getUpcomingDeskLogs(@Header("X-Api-Key") api_key: String, @Query("read_by") read_by: String, @Query("replies") replies: String, @Query("active") active: Int, @Query("filter_property") property_id: Int, @Query("filter_date") date: String, @Query("page") pageNumber: Int, @Query("limit") limit: Int, @Query("time_zone") timezone: String): Call<HashMap<String, Any>>

    // get all archived desk logs for current user
    @GET("desklogs/by_reply")
    fun getDeletedDeskLogs(@Header("X-Api-Key") api_key: String, @Query("read_by") read_by: String, @Query("replies") replies: String, @Query("active") active: Int, @Query("filter_property") property_id: Int, @Query("page") pageNumber: Int, @Query("limit") limit: Int, @Query("time_zone") timezone: String): Call<HashMap<String, Any>>

    // create desklog entry for current user
    @POST("desklogs")
    fun postDeskLogEntry(@Header("X-Api-Key") apiKey: String, @Body entry: HashMap<String, Any?>): Call<Void>

    // mark as read desk log entry for current user
    @POST("desklogs/{id}/read")
    fun postDeskLogAsRead(@Header("X-Api-Key") apiKey: String, @Path("id") id: Int): Call<Void>

    // create a reply entry for desk log
    @POST("desklogs/{id}/reply")
    fun postDeskLogReply(@Header("X-Api-Key") apiKey: String, @Path("id") id: Int, @Body reply: HashMap<String, ArrayList<String?>?>): Call<Void>

    /**
     ******************************************************************************************************************
     * News Interfaces
     ******************************************************************************************************************
     */
    // get all news posts for current property
    @GET("news")
    fun getNewsList(@Header("X-Api-Key") apiKey: String, @Query("property_id") property_id: Int, @Query("order_by") order_by: String, @Query("limit") limit: Int): Call<HashMap<String, Any>>

    // get news by its id
    @GET("news/{id}")
    fun getNewsEntry(@Header("X-Api-Key") apiKey: String, @Path("id") id: Int): Call<HashMap<String, Any>>

    /**
     ******************************************************************************************************************
     * Calendar Interfaces
     ******************************************************************************************************************
     */
    // get calendar entry by id
    @GET("calendars/{id}")
    fun getCalendarEntry(@Header("X-Api-Key") apiKey: String, @Path("id") id: Int): Call<HashMap<String, Any>>

    /**
     ******************************************************************************************************************
     * Directory Interfaces
     ******************************************************************************************************************
     */
    // get directory employees for property
    @GET("directory/employees")
    fun getDirectoryEmployeesList(@Header("X-Api-Key") apiKey: String, @Query("property_id") property_id: Int, @Query("columns") columns: String): Call<HashMap<String, Any>>

    // get directory employee by id
    @GET("directory/employees/{user_id}")
    fun getDirectoryEmployeeById(@Header("X-Api-Key") apiKey: String, @Path("user_id") user_id: Int, @Query("columns") columns: String): Call<HashMap<String, Any>>

    // get directory properties for property
    @GET("directory/properties")
    fun getDirectoryPropertyList(@Header("X-Api-Key") apiKey: String, @Query("columns") columns: String): Call<HashMap<String, Any>>

    // get directory property by id
    @GET("directory/properties/{property_id}")
    fun getDirectoryPropertyById(@Header("X-Api-Key") apiKey: String, @Path("property_id") property_id: Int, @Query("columns") columns: String): Call<HashMap<String, Any>>

    // get directory vendors for property
    @GET("directory/vendors")
    fun getDirectoryVendorsList(@Header("X-Api-Key") apiKey: String, @Query("property_id") property_id: Int, @Query("columns") columns: String): Call<HashMap<String, Any>>

    // get directory vendor by id
    @GET("directory/vendors/{vendor_id}")
    fun getDirectoryVendorById(@Header("X-Api-Key") apiKey: String, @Path("vendor_id") vendor_id: Int, @Query("columns") columns: String): Call<HashMap<String, Any>>
    /**
     ******************************************************************************************************************
     * Mobile Version Interfaces
     ******************************************************************************************************************
     */
    // get the current mobile version
    @GET("mobile_release_versions")
    fun getCurrentMobileReleaseVersion(@Query("os") os: String, @Query("limit") limit: Int, @Query("order_by") order_by: String): Call<HashMap<String, Any>>
}
