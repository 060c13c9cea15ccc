/*
 * Shows the session's properties in a ListView and, on a tap, asks the server to make that
 * property the session's primary one. A tap turns off clicks, shows a spinner on the row, hides
 * the current check mark and sends the update asynchronously, cancelling any earlier call still
 * pending. On success the session gets the new property, apps, selected app, static post value and
 * time zone, the check animation plays and the Activity finishes with RESULT_OK; on failure
 * onApiResponseFail restores clicks and the old check mark.
 */
package com.evvonia.nativeandroid.helpers

import android.app.Activity
import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.ApiDataHandler
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.models.Property
import com.evvonia.nativeandroid.models.EvvoniaApp
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.myPrefs
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PropertyListHelper(private val context: Context, val listView: ListView) : AdapterView.OnItemClickListener {
    /**
     * Holds the latest update request so a new tap can cancel it; a cancelled call reaches
     * onFailure and then skips the error snackbar.
     */
    var evvoniaApiCall : Call<HashMap<String, Any>>? = null
    /**
     * Row view and property id of the tap in progress; set in onItemClick before the call is
     * enqueued and read by both response paths.
     */
    private var selecting: View? = null
    private var selectingPrimID: Int = 0
    private val appInstance =  (context as Activity).application as AppInstance
    /**
     * A copy of the session's property values taken once at construction; the session must be
     * non-null here or the constructor throws, and later changes to the map do not reach the list.
     */
    private val properties : ArrayList<Property> =  ArrayList(appInstance.session!!.properties.values)
    /**
     * Check mark view and position of the selected row, recorded by getView whenever it draws that
     * row.
     */
    private var selectedCheckView: ImageView? = null
    private var selectedPosition : Int = 0
    init {
        listView.adapter = PropertyListAdapter(context, R.layout.list_item_icon_description_check, properties)
        listView.onItemClickListener = this
    }

    private inner class PropertyListAdapter(context: Context, internal var resource: Int, private var properties: ArrayList<Property>) : ArrayAdapter<Property>(context, resource, properties) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
            val currentItem = properties[position]
            rowView.findViewById<TextView>(R.id.item_textView).text = currentItem.propertyName
            Glide.with(context)
                    .asDrawable()
                    .apply(RequestOptions.placeholderOf(R.drawable.custom_placeholder_circle))
                    .apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(Uri.parse(currentItem.brandImageUrl))
                    .into(rowView.findViewById<ImageView>(R.id.icon_imageView))

            // Both branches set visibility since convertView may be a recycled row still showing
            // an old mark.
            if(appInstance.session!!.selectedPropertyID == currentItem.propertyID){
                rowView.findViewById<ImageView>(R.id.check_imageView).visibility = View.VISIBLE
                // Each draw of the selected row refreshes the stored view and position, so they
                // point at whichever view last showed the selection.
                selectedPosition = position
                selectedCheckView = rowView.findViewById(R.id.check_imageView)
                LOGGER.logInformation("PROPERTY", "Selected: $position")
            }else{
                rowView.findViewById<ImageView>(R.id.check_imageView).visibility = View.INVISIBLE
            }

            return rowView
        }
    }

    fun onApiResponseFail(cancelled: Boolean){
        listView.onItemClickListener = this
        selecting!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        // The stored check view may have been recycled for another row while scrolling; it is
        // shown again only if the ListView still maps it to the selected position.
        if(selectedCheckView != null && listView.getPositionForView(selectedCheckView) == selectedPosition){
            selectedCheckView!!.visibility = View.VISIBLE
        }
        // A cancelled call gets no error snackbar; in this class cancel is only issued when a
        // newer tap replaces the call.
        if(!cancelled){
            GlobalUI.customEvvoniaSnackBar(context, GlobalUI.COLOR_RED,
                    (context as Activity).findViewById<RelativeLayout>(R.id.layout),
                    context.getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG),
                    null, true)
        }
    }



    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, l: Long) {
        GlobalUI.defaultVibrate(context)
        // Clicks stay off until a response arrives; onApiResponseFail turns them back on, while
        // success finishes the Activity.
        listView.onItemClickListener = null
        selecting = view
        selectingPrimID = properties[position].propertyID
        selecting!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        if(selectedCheckView != null){
            selectedCheckView!!.visibility = View.INVISIBLE
        }

        val map = HashMap<String, String>()
        map["username"] = appInstance.session!!.userName
        map["token"] = appInstance.session!!.token
        map["primary_property_id"] = selectingPrimID.toString()
        if(evvoniaApiCall != null){
            evvoniaApiCall!!.cancel()
        }
        val apiService = RetrofitController.getRetrofit(context, EvvoniaApiTags.PUT_PROPERTY).create(RetrofitInterfaces::class.java)
        val call =  apiService.updateSessionProperty(appInstance.session!!.token, map)
        evvoniaApiCall = call
        call.enqueue(object : Callback<HashMap<String, Any>> {
            override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                this@PropertyListHelper.onApiResponseFail(call.isCanceled())
            }
            override fun onResponse(call: Call<HashMap<String, Any>>, response: Response<HashMap<String, Any>>) {
                // Only a 200 counts as success; any other status, including other 2xx codes, goes
                // to onApiResponseFail as not cancelled.
                if (response.isSuccessful && response.code() == 200) {
                    selecting!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    selecting!!.findViewById<ImageView>(R.id.check_imageView).visibility = View.VISIBLE
                    val availableEvvoniaApps = response.body()!!["available_apps"] as ArrayList<EvvoniaApp>
                    //Update Session
                    val mySession = appInstance.session
                    if(mySession != null){
                        mySession.selectedPropertyID = selectingPrimID
                        mySession.availableApps = availableEvvoniaApps
                        // Set Selected App
                        val oldSelectedApp = myPrefs.userSelectedApp
                        // The stored app choice is recomputed from the new app list, the job title
                        // id and the previous choice.
                        myPrefs.userSelectedApp = ApiDataHandler.getSelectedApp(availableEvvoniaApps, appInstance.session!!.jobTitleDbo.id, oldSelectedApp)
                        mySession.staticPostValue = DataHandler.getStaticPost(myPrefs.deviceUDID, appInstance.session!!.userName, appInstance.session!!.password!!, selectingPrimID, appInstance.session!!.impersonating, DataHandler.getVersionName(this@PropertyListHelper.context))
                        val property = mySession.properties[selectingPrimID]
                        // The new property must be in the session map and have a time zone, or
                        // this line throws.
                        mySession.selectedPropertyTimeZoneName = property?.timeZoneName!!
                    }
                    // UI
                    val drawable: Drawable = selecting!!.findViewById<ImageView>(R.id.check_imageView).drawable
                    (drawable as AnimatedVectorDrawable).start()
                    (context as Activity).setResult(Activity.RESULT_OK)
                    (context as Activity).finish()
                }else{
                    this@PropertyListHelper.onApiResponseFail(false)
                }

            }
        })
    }

}
