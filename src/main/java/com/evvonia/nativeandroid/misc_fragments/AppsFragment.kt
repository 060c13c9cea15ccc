/*
 * Shows the session's available apps as a grid inside a SwipeUpDownActivity and lets the user
 * either pick an app or choose one favourite. Outside bookmark mode, a tap saves the app ID to
 * myPrefs, sets RESULT_OK and backs out of the activity. The bookmark button toggles bookmark mode
 * through showBookmarks. Entering the mode shows every bookmark icon, and tapping a cell records a
 * pending choice in favoriteAppID and pendingFavoriteView. Pressing the button again commits that
 * choice to the session and the server, while back press discards it. favoriteView holds the cell
 * of the committed favourite, and AppAdapter keeps both view fields pointing at cells still in the
 * grid as it recycles them.
 */
package com.evvonia.nativeandroid.misc_fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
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
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.misc_activities.SwipeUpDownActivity
import com.evvonia.nativeandroid.models.EvvoniaApp
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.views.GridViewScrollable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppsFragment : androidx.fragment.app.Fragment(), View.OnClickListener, AdapterView.OnItemClickListener, OnFragmentInteraction {

    /**
     * Host activity. Its appInstance.session supplies the app list, the committed favourite and
     * the token and user ID for the preference call. Set in onCreateView.
     */
    private var parentActivity: SwipeUpDownActivity? = null
    /**
     * True while bookmark mode is on. It decides what a tap on a cell does and whether back press
     * is handled here.
     */
    private var showBookmark = false
    /**
     * Shared with the adapter, so a grid cell's position is its index in this list.
     */
    private var apps: ArrayList<EvvoniaApp> = ArrayList()
    /**
     * App IDs the adapter has bound at least once. The session favourite is adopted as the
     * starting choice only on the first binding of its ID.
     */
    private var ids = HashSet<Int>()
    /**
     * Cell currently showing the committed favourite (session.favoriteApp), or null when no such
     * cell is known.
     */
    private var favoriteView:View?= null
    /**
     * Cell of the choice made in bookmark mode but not yet committed. It equals favoriteView when
     * nothing has been changed.
     */
    private var pendingFavoriteView:View? = null
    /**
     * Pending favourite app ID. On commit it is compared with session.favoriteApp to decide
     * whether the server is told.
     */
    private var favoriteAppID = 0

    /**
     * Resolves the host activity before the view exists. The cast fails if the fragment sits in
     * another activity type.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        parentActivity = lifecycleActivity as SwipeUpDownActivity
        return inflater.inflate(R.layout.fragment_apps_menu, container, false)
    }

    /**
     * Wires both toolbar buttons to onClick, binds the grid to apps through AppAdapter with this
     * fragment as the item listener, and pads the scroll content.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageButton>(R.id.bookmark_imageButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.bookmark_imageButton).visibility = View.VISIBLE

        view.findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener(this)

        // If any link in this chain is null, apps stays empty and the grid shows nothing.
        // Otherwise the session's own list object is used, not a copy.
        if (parentActivity != null
            && parentActivity!!.appInstance != null
            && parentActivity!!.appInstance!!.session != null
            && parentActivity!!.appInstance!!.session!!.availableApps != null) {
            apps = parentActivity!!.appInstance!!.session!!.availableApps!!
        }

        view.findViewById<GridViewScrollable>(R.id.app_gridView).adapter = AppAdapter(view.context, R.layout.list_item_app_switcher, apps)
        view.findViewById<GridViewScrollable>(R.id.app_gridView).onItemClickListener = this@AppsFragment

        val size = Point()
        lifecycleActivity!!.windowManager.defaultDisplay.getSize(size)
        val window = lifecycleActivity!!.window

        // Pad the content below the status bar
        var result = 0
        val resourceId = view.resources
            .getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the platform has no such dimen, so the top padding then
        // stays 0.
        if (resourceId > 0) {
            result = view.resources.getDimensionPixelSize(resourceId)
        }
        view.findViewById<NestedScrollView>(R.id.apps_layout).setPadding(0, result, 0,0)
    }

    override fun onStart() {
        super.onStart()
        // Registers this fragment with the host as the back-press receiver each time it starts.
        if (parentActivity != null) {
            parentActivity!!.setOnFragmentBackPressedInterface(this)
        }
    }

    /**
     * Reports true only while bookmark mode is on. In that state, onFragmentBackPressed leaves the
     * mode and discards the pending choice.
     */
    override fun canHandleBackPress(): Boolean {
        return showBookmark
    }

    override fun onFragmentBackPressed() {
        if (showBookmark) {
            showBookmarks(false)
        }
    }
    
    override fun getFragment(): Fragment {
        return this
    }
    
    /**
     * Toggles bookmark mode. update only matters when leaving the mode: true commits the pending
     * choice and false reverts it. Nothing happens, and showBookmark stays unchanged, while the
     * view or the session is missing.
     */
    private fun showBookmarks(update: Boolean) {
        if (view != null
            && parentActivity != null
            && parentActivity!!.appInstance != null
            && parentActivity!!.appInstance!!.session != null) {
            val session = parentActivity!!.appInstance!!.session!!
            when(showBookmark) {
                false -> {
                    view!!.findViewById<ImageButton>(R.id.bookmark_imageButton).setImageResource(R.drawable.ic_check)
                    view!!.findViewById<TextView>(R.id.toolbarText_textView).text = getString(R.string.HC_BOOKMARK)
                    showBookmark = true

                    // Only cells currently attached to the grid are touched here. Cells bound
                    // later get their bookmark icon visibility from AppAdapter.getView, which
                    // checks showBookmark.
                    val count =  view!!.findViewById<GridViewScrollable>(R.id.app_gridView).childCount
                    (0 until count).forEach {
                        val gridChild =  view!!.findViewById<GridViewScrollable>(R.id.app_gridView).getChildAt(it) as RelativeLayout
                        // With no known favourite cell, no cell is dimmed. Otherwise every cell
                        // except the committed favourite drops to 0.4 alpha.
                        if (favoriteView != null && gridChild != favoriteView!!) {
                            gridChild.findViewById<ImageView>(R.id.app_imageView).alpha = 0.4f
                        }
                        gridChild.findViewById<ImageView>(R.id.bookmark_imageView).visibility = View.VISIBLE
                    }
                }
                true -> {
                    view!!.findViewById<ImageButton>(R.id.bookmark_imageButton).setImageResource(R.drawable.ic_bookmark)
                    view!!.findViewById<TextView>(R.id.toolbarText_textView).text = getString(R.string.HC_MY_APPS)
                    this@AppsFragment.showBookmark = false

                    when (update) {
                        true -> {
                            // Commits only on a change. For example, with session.favoriteApp 3
                            // and pending ID 7, this sends 7 to the server, moves favoriteView to
                            // the pending cell and writes 7 to the session at once, without
                            // waiting for the response.
                            if (favoriteAppID != session.favoriteApp) {
                                updateUserBookmark()
                                favoriteView = pendingFavoriteView
                                parentActivity!!.appInstance!!.session!!.favoriteApp = favoriteAppID
                            }
                        }
                        false -> {
                            // Back press path: the pending ID and cell snap back to the committed
                            // favourite, and the abandoned cell is deactivated.
                            favoriteAppID = session.favoriteApp
                            if (pendingFavoriteView != null) {
                                pendingFavoriteView!!.findViewById<ImageView>(R.id.bookmark_imageView).isActivated = false
                                pendingFavoriteView!!.findViewById<ImageView>(R.id.app_imageView).alpha = 0.4f
                            }
                            pendingFavoriteView = favoriteView
                            if (favoriteView != null) favoriteView!!.findViewById<ImageView>(R.id.bookmark_imageView).isActivated = true

                        }
                    }

                    // After leaving the mode, the bookmark icon stays only on the committed
                    // favourite's cell. Every cell returns to full alpha, including the one dimmed
                    // just above.
                    val count =  view!!.findViewById<GridViewScrollable>(R.id.app_gridView).childCount
                    (0 until count).forEach {
                        val gridChild =  view!!.findViewById<GridViewScrollable>(R.id.app_gridView).getChildAt(it) as RelativeLayout
                        if (gridChild != favoriteView) {
                            gridChild.findViewById<ImageView>(R.id.bookmark_imageView).visibility = View.INVISIBLE
                        } else gridChild.findViewById<ImageView>(R.id.bookmark_imageView).visibility = View.VISIBLE
                        gridChild.findViewById<ImageView>(R.id.app_imageView).alpha = 1.0f
                    }
                }
            }
        }
    }

    /**
     * Posts the bookmark preference with favoriteAppID as a string value. The call is asynchronous
     * and both callbacks only log, so the session value already written by showBookmarks stays
     * even when the request fails.
     */
    private fun updateUserBookmark() {
        val map = hashMapOf("preference_id" to "${EvvoniaApiTags.PREF_ID_BOOKMARK}", "value" to "$favoriteAppID")
        RetrofitController.getRetrofit(lifecycleActivity as Context, EvvoniaApiTags.POST_PREFERENCE)
            .create(RetrofitInterfaces::class.java)
            .updatePreferences(parentActivity!!.appInstance!!.session!!.token, parentActivity!!.appInstance!!.session!!.userId, map)
            .enqueue(object: Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable?) {
                    // Logs the throwable's message as the code, or 999 when there is no message.
                    LOGGER.fabricFailedApi("PREF_ID_BOOKMARK", t?.message ?: "999", parentActivity!!.appInstance!!.session!!.userId)
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Any status other than 200 is logged with its code, and nothing is retried.
                    if (response.code() != 200) {
                        LOGGER.fabricFailedApi("PREF_ID_BOOKMARK", "${response.code()}", parentActivity!!.appInstance!!.session!!.userId)
                    }
                }
            })
    }

    /**
     * Every tap vibrates first. The bookmark button enters bookmark mode or, if already in it,
     * leaves while committing the pending choice. The close button triggers the activity's back
     * press.
     */
    override fun onClick(v: View) {
        GlobalUI.defaultVibrate(context!!)
        when (v.id) {
            com.evvonia.R.id.bookmark_imageButton -> {
                showBookmarks(true)
            }
            com.evvonia.R.id.close_imageButton -> {
                if (lifecycleActivity != null) lifecycleActivity!!.onBackPressed()
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        GlobalUI.defaultVibrate(context!!)
        // position indexes apps because the adapter was built on that same list.
        val app = apps[position]
        when (showBookmark) {
            false -> {
                // Native apps are chosen without a network check. Other apps need a connection;
                // without one, a red snackbar asks the user to check it and the screen stays open.
                if (app.nativeApp) {
                    // The choice is handed over through myPrefs, and the empty result Intent only
                    // carries RESULT_OK.
                    myPrefs.userSelectedApp = app.appID
                    if (lifecycleActivity != null) {
                        lifecycleActivity!!.setResult(Activity.RESULT_OK, Intent())
                        lifecycleActivity!!.onBackPressed()
                    }
                } else {
                    if (NetworkStatus.isConnected(lifecycleActivity!!)) {
                        myPrefs.userSelectedApp = app.appID
                        if (lifecycleActivity != null) {
                            lifecycleActivity!!.setResult(Activity.RESULT_OK, Intent())
                            lifecycleActivity!!.onBackPressed()
                        }
                    } else {
                        GlobalUI.customEvvoniaSnackBar(context!!, GlobalUI.COLOR_RED, this@AppsFragment.view!!.findViewById<NestedScrollView>(R.id.apps_layout), getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION),null, true)
                    }
                }
            }
            // In bookmark mode a tap only changes the pending choice. The previous pending cell is
            // deactivated and dimmed but keeps its icon visible, and the tapped cell is activated
            // at full alpha.
            true -> {
                if (pendingFavoriteView != null) {
                    pendingFavoriteView!!.findViewById<ImageView>(R.id.bookmark_imageView).isActivated = false
                    pendingFavoriteView!!.findViewById<ImageView>(R.id.bookmark_imageView).visibility = View.VISIBLE
                    pendingFavoriteView!!.findViewById<ImageView>(R.id.app_imageView).alpha = 0.4f
                }
                view.findViewById<ImageView>(R.id.bookmark_imageView).isActivated = true
                view.findViewById<ImageView>(R.id.app_imageView).alpha = 1f
                pendingFavoriteView = view
                favoriteAppID = app.appID
            }
        }
    }

    /**
     * Binds one app per grid cell and keeps favoriteView and pendingFavoriteView in step with
     * recycled cells.
     */
    @SuppressLint("SetTextI18n")
    private inner class AppAdapter(context: Context, var resource: Int, apps: ArrayList<EvvoniaApp>) : ArrayAdapter<EvvoniaApp>(context, resource, apps) {
        override fun getView(position: Int, convertView: View?,  parent: ViewGroup): View {
            // Reuses a recycled cell when one is given, so the label, image and bookmark state are
            // all set below on every call.
            var view = convertView ?: LayoutInflater.from(context).inflate(resource, parent,false)
            // apps here is the fragment's list, the same one passed to the ArrayAdapter, so
            // positions match.
            val appInfo = apps[position]
            appInfo.appID.let {
                // The label comes from a string resource named by stringIdentifier. getNameId
                // returns 0 when no such resource exists, and defaultName is shown instead.
                val stringId = getNameId(appInfo.stringIdentifier)
                view!!.findViewById<TextView>(R.id.app_textView).text = if (stringId != 0) getString(stringId) else appInfo.defaultName
                // The image URL is myPrefs.envEndPoint followed by the app's imageUrl, loaded with
                // a cross-fade.
                Glide.with(context).asDrawable().transition(DrawableTransitionOptions.withCrossFade()).load(Uri.parse(myPrefs.envEndPoint + appInfo.imageUrl)).into(view.findViewById(R.id.app_imageView) as ImageView)
                // The favourite is taken as the starting choice once per fragment instance.
                if (!ids.contains(it)) {
                    ids.add(it)
                    if (parentActivity!!.appInstance!!.session!!.favoriteApp == it) {
                        favoriteView = view
                        pendingFavoriteView = view
                        favoriteAppID = it
                        (favoriteView!!.findViewById<ImageView>(R.id.bookmark_imageView))!!.isActivated = true
                        (favoriteView!!.findViewById<ImageView>(R.id.bookmark_imageView)).visibility = View.VISIBLE
                    }
                }
                // The grid also asks again for an app and hands over cells that showed other apps,
                // so every request sets the cell's bookmark state, and the shown cell of the
                // committed or pending choice replaces one that has left the grid.
                val favoriteApp = parentActivity!!.appInstance!!.session!!.favoriteApp
                // Example: a cell that showed favourite app 5 is reused for app 9, so favoriteView
                // is cleared here. When app 5 is later bound to some cell, favoriteView is null,
                // the parent check passes, and that cell becomes favoriteView.
                if (favoriteView === view && favoriteApp != it) favoriteView = null
                if (pendingFavoriteView === view && favoriteAppID != it) pendingFavoriteView = null
                if (favoriteApp == it && favoriteView?.parent == null) favoriteView = view
                if (favoriteAppID == it && pendingFavoriteView?.parent == null) pendingFavoriteView = view
                // Activated marks the pending choice. Visibility shows the icon on every cell in
                // bookmark mode and on the committed favourite otherwise.
                view.findViewById<ImageView>(R.id.bookmark_imageView).isActivated = favoriteAppID == it
                view.findViewById<ImageView>(R.id.bookmark_imageView).visibility = if (showBookmark || favoriteApp == it) View.VISIBLE else View.INVISIBLE
            }
            return view
        }

        /**
         * Looks the name up among the app package's string resources; 0 means it was not found.
         */
        fun getNameId(stringIdentifier: String): Int {
            return context.applicationContext.resources.getIdentifier(stringIdentifier, "string", context.packageName)
        }
    }
}
