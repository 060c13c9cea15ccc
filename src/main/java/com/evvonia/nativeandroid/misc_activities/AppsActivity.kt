/*
 * Shows the session's available apps as a grid under a collapsing app bar whose expanded toolbar
 * is one screen tall, and finishes the activity once that bar is dragged or animated back near
 * fully expanded. Tapping an app outside bookmark mode stores its ID in prefs, sets RESULT_OK and
 * expands the bar, which closes the screen. The bookmark button toggles a mode where one app is
 * picked as favourite; four shared fields track it: the saved favourite's row, the pending pick's
 * row and ID, and the mode flag. Leaving the mode by the button saves the pick through the API,
 * while back restores the saved favourite. The adapter keeps the two row fields pointing at rows
 * that show those apps.
 */
package com.evvonia.nativeandroid.misc_activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.models.EvvoniaApp
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.GridViewScrollable
import com.evvonia.nativeandroid.views.EvvoniaActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppsActivity : EvvoniaActivity(), View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * App IDs whose favourite state is already taken; getView reads it only on the first request
     * for each app.
     */
    private val ids = HashSet<Int>()

    /**
     * Same list the adapter reads, so a grid position is also an index here.
     */
    private var apps: ArrayList<EvvoniaApp>? = null
    /**
     * Row of the app picked in bookmark mode but not yet saved; null until one is known.
     */
    private var pendingFavoriteView: View? = null
    /**
     * Row showing the session's saved favourite; null while no shown row holds it.
     */
    private var favoriteView: View? = null
    private var showBookmark = false
    /**
     * ID of the pending pick; stays 0 until getView meets the saved favourite or a row is tapped
     * in bookmark mode.
     */
    private var favoriteAppID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apps)
    }

    /**
     * Runs after onCreate has set the layout, so the views looked up in init exist.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // Setting Blank Screen height
        val blankScreenToolbar = findViewById<CollapsingToolbarLayout>(R.id.blankScreen_toolbar)
        val toolbarParams = findViewById<CollapsingToolbarLayout>(R.id.blankScreen_toolbar).layoutParams
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The expanded toolbar fills the whole display height, so the grid begins one screen below
        // the top.
        toolbarParams.height = displayMetrics.heightPixels
        blankScreenToolbar.layoutParams = toolbarParams

        // OFFSET DETECTION LOGIC
        findViewById<AppBarLayout>(R.id.blankScreen_layout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            // When the Collapsing Toolbar is expanded and totaling a certain offset, it will be closed like onBackPressed
            if (verticalOffset > -20) {
                // Offset 0 is fully expanded and grows more negative while collapsing, so -10
                // closes the screen but -30 does not. The close button, a selection and back all
                // reach this by calling setExpanded(true, true).
                finish()
                overridePendingTransition(R.animator.refresh_enter, R.animator.refresh_exit)
            }
        })

        findViewById<ImageButton>(R.id.bookmark_imageButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.bookmark_imageButton).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener(this)

        // Needs a non-null app instance and session; the !! throws otherwise.
        val session = this.appInstance!!.session!!
        apps = session.availableApps
        findViewById<GridViewScrollable>(R.id.app_gridView).adapter = AppAdapter(this, R.layout.list_item_app_switcher, apps!!)
        findViewById<GridViewScrollable>(R.id.app_gridView).onItemClickListener = this
    }

    /**
     * updateAPI is true from the bookmark button, which saves the pick, and false from back, which
     * discards it.
     */
    private fun showBookmarks(updateAPI: Boolean) {
        if (!showBookmark) {
            val childCount: Int
            findViewById<ImageButton>(R.id.bookmark_imageButton).setImageResource(R.drawable.ic_check)
            findViewById<TextView>(R.id.toolbarText_textView).text = getString(R.string.HC_BOOKMARK)

            showBookmark = true

            // Only rows currently laid out are changed; rows built later get their icon visibility
            // from getView.
            childCount = findViewById<GridViewScrollable>(R.id.app_gridView).childCount
            for (i in 0 until childCount) {
                val gridChild = findViewById<GridViewScrollable>(R.id.app_gridView).getChildAt(i) as RelativeLayout
                // With no saved-favourite row there is nothing to keep bright, so no row is
                // dimmed.
                if (favoriteView != null && gridChild !== favoriteView)
                    gridChild.findViewById<ImageView>(R.id.app_imageView).alpha = 0.40f

                gridChild.findViewById<ImageView>(R.id.bookmark_imageView).visibility = View.VISIBLE
            }
        } else {
            findViewById<ImageButton>(R.id.bookmark_imageButton).setImageResource(R.drawable.ic_bookmark)
            findViewById<TextView>(R.id.toolbarText_textView).text = getString(R.string.HC_MY_APPS)

            showBookmark = false

            if (updateAPI) {
                // Sends a request only when the pick differs. For example, saved 5 and picked 7
                // posts 7 and updates the session at once; a failed request is only logged and
                // does not undo this.
                if (favoriteAppID != appInstance!!.session!!.favoriteApp) {
                    /* API REQUEST TO SAVE BOOKMARK */
                    updateUserBookmark()
                    favoriteView = pendingFavoriteView
                    appInstance!!.session!!.favoriteApp = favoriteAppID
                }
            } else {
                // Discarding resets the pending ID and row to the saved favourite and moves the
                // active icon back to that row.
                favoriteAppID = appInstance!!.session!!.favoriteApp
                if (pendingFavoriteView != null) {
                    (pendingFavoriteView!!.findViewById<View>(R.id.bookmark_imageView) as ImageView).isActivated = false
                    (pendingFavoriteView!!.findViewById<View>(R.id.app_imageView) as ImageView).alpha = 0.40f
                }
                pendingFavoriteView = favoriteView

                if (pendingFavoriteView != null)
                    (pendingFavoriteView!!.findViewById<View>(R.id.bookmark_imageView) as ImageView).isActivated = true
            }

            // Whichever branch ran, only the saved favourite's row keeps its icon, and every shown
            // row is brightened again.
            val childCount = findViewById<GridViewScrollable>(R.id.app_gridView).childCount
            for (i in 0 until childCount) {
                val gridChild = findViewById<GridViewScrollable>(R.id.app_gridView).getChildAt(i) as RelativeLayout
                if (gridChild !== favoriteView)
                    gridChild.findViewById<ImageView>(R.id.bookmark_imageView).visibility = View.INVISIBLE
                else
                    gridChild.findViewById<ImageView>(R.id.bookmark_imageView).visibility = View.VISIBLE

                gridChild.findViewById<ImageView>(R.id.app_imageView).alpha = 1f
            }
        }
    }

    /**
     * Posts the bookmark preference ID and favoriteAppID, both as strings, with the session token
     * and user ID; the result only feeds logging.
     */
    private fun updateUserBookmark() {
        val update = HashMap<String, String>()
        update.put("preference_id", EvvoniaApiTags.PREF_ID_BOOKMARK.toString())
        update.put("value", Integer.toString(favoriteAppID))
        val apiService = RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.POST_PREFERENCE).create(RetrofitInterfaces::class.java)
        apiService.updatePreferences(appInstance!!.session!!.token, appInstance!!.session!!.userId, update).enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>?, t: Throwable?) {
                // Logs "999" when the failure has no message.
                LOGGER.fabricFailedApi("PREF_ID_BOOKMARK", t?.message ?: "999", appInstance!!.session!!.userId)
            }

            override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                // Any status other than 200 is logged with its code; a null response would throw
                // on the !!.
                if (response!!.code() != 200) {
                    LOGGER.fabricFailedApi("PREF_ID_BOOKMARK", Integer.toString(response.code()), appInstance!!.session!!.userId)
                }
            }
        })
    }

    override fun onClick(v: View) {
        GlobalUI.defaultVibrate(this)

        when (v.id) {
            com.evvonia.R.id.bookmark_imageButton -> showBookmarks(true)
            // Expanding the bar triggers the offset listener in init, which finishes the activity.
            com.evvonia.R.id.close_imageButton -> findViewById<AppBarLayout>(R.id.blankScreen_layout).setExpanded(true, true)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        GlobalUI.defaultVibrate(this)
        val evvoniaApp = apps!![position]
        // Native apps are chosen without a network check; other apps need a connection, else a red
        // snackbar appears and nothing is chosen.
        if (!showBookmark) {
            if (evvoniaApp.nativeApp) {
                myPrefs.userSelectedApp = evvoniaApp.appID
                setResult(Activity.RESULT_OK, Intent())
                findViewById<AppBarLayout>(R.id.blankScreen_layout).setExpanded(true, true)
            } else {
                if (NetworkStatus.isConnected(applicationContext)) {
                    myPrefs.userSelectedApp = evvoniaApp.appID
                    setResult(Activity.RESULT_OK, Intent())
                    findViewById<AppBarLayout>(R.id.blankScreen_layout).setExpanded(true, true)
                } else
                    GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, findViewById<NestedScrollView>(R.id.apps_layout),
                            getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION), null, true)
            }
        } else {
            // The earlier pick is deactivated and dimmed, but its icon stays visible like every
            // row in bookmark mode.
            if (pendingFavoriteView != null) {
                (pendingFavoriteView!!.findViewById<View>(R.id.bookmark_imageView) as ImageView).isActivated = false
                (pendingFavoriteView!!.findViewById<View>(R.id.bookmark_imageView) as ImageView).visibility = View.VISIBLE
                (pendingFavoriteView!!.findViewById<View>(R.id.app_imageView) as ImageView).alpha = 0.40f
            }

            (view.findViewById<View>(R.id.bookmark_imageView) as ImageView).isActivated = true
            (view.findViewById<View>(R.id.app_imageView) as ImageView).alpha = 1f
            // The tapped row becomes the pending pick; it is saved only when the bookmark button
            // is pressed.
            pendingFavoriteView = view
            favoriteAppID = evvoniaApp.appID
        }
    }

    /**
     * In bookmark mode back discards the pending pick; otherwise it closes the screen through the
     * bar.
     */
    override fun onBackPressed() {
        if (showBookmark) showBookmarks(false)
        else findViewById<AppBarLayout>(R.id.blankScreen_layout).setExpanded(true, true)
    }

    /**
     * Rows are inflated from resource; getView reads the activity's apps field, not the list
     * passed in.
     */
    private inner class AppAdapter(context: Context, var resource: Int, apps: ArrayList<EvvoniaApp>) : ArrayAdapter<EvvoniaApp>(context, resource, apps) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var mConvertView: View? = convertView

            // Reuses a row the grid hands back and inflates a new one only when none is given.
            if (mConvertView == null) {
                mConvertView = LayoutInflater.from(context).inflate(resource, parent, false)
            }

            val app = apps!![position]

            // A name with no matching string resource yields 0, and then the app's defaultName is
            // shown.
            val stringId = getNameId(app.stringIdentifier)

            mConvertView!!.findViewById<TextView>(R.id.app_textView).text = if (stringId != 0) getString(stringId) else app.defaultName

            // The image URL is the stored endpoint followed by the app's imageUrl, loaded with a
            // cross-fade.
            Glide.with(context).asDrawable()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(Uri.parse(myPrefs.envEndPoint + app.imageUrl))
                    .into(mConvertView.findViewById<View>(R.id.app_imageView) as ImageView)

            if (!ids.contains(app.appID)) {
                ids.add(app.appID)
                // On the first request for the saved favourite, the saved and pending rows both
                // point at this row and the pending ID takes its ID.
                if (appInstance!!.session!!.favoriteApp == app.appID) {
                    favoriteView = mConvertView
                    pendingFavoriteView = mConvertView
                    favoriteAppID = app.appID
                    favoriteView?.findViewById<ImageView>(R.id.bookmark_imageView)!!.isActivated = true
                    favoriteView?.findViewById<ImageView>(R.id.bookmark_imageView)!!.visibility = View.VISIBLE
                }
            }

            // The grid also asks again for a position and hands over rows that showed other apps,
            // so every request sets the row's bookmark state, and the shown row of the saved or
            // pending pick replaces one that has left the grid.
            val session = appInstance!!.session!!
            // If a row that showed saved favourite 5 is reused for app 9, favoriteView is cleared;
            // when app 5 is asked for again, the null or detached field takes the new row.
            if (favoriteView === mConvertView && session.favoriteApp != app.appID) favoriteView = null
            if (pendingFavoriteView === mConvertView && favoriteAppID != app.appID) pendingFavoriteView = null
            if (session.favoriteApp == app.appID && favoriteView?.parent == null) favoriteView = mConvertView
            if (favoriteAppID == app.appID && pendingFavoriteView?.parent == null) pendingFavoriteView = mConvertView
            // The icon is active only for the pending pick and visible in bookmark mode or for the
            // saved favourite.
            mConvertView.findViewById<ImageView>(R.id.bookmark_imageView).isActivated = favoriteAppID == app.appID
            mConvertView.findViewById<ImageView>(R.id.bookmark_imageView).visibility = if (showBookmark || session.favoriteApp == app.appID) View.VISIBLE else View.INVISIBLE
            return mConvertView
        }

        /**
         * Looks up a string resource by name in the app package; getIdentifier returns 0 when none
         * exists.
         */
        fun getNameId(stringIdentifier: String): Int {
            return context.applicationContext.resources.getIdentifier(stringIdentifier, "string", context.packageName)
        }
    }
}
