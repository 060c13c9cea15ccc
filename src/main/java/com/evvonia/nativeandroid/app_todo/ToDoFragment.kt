package com.evvonia.nativeandroid.app_todo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.helpers.FabOnScrollListener
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.misc_activities.SearchActivity
import com.evvonia.nativeandroid.misc_fragments.SwitcherFragment
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.TodoConfig
import com.evvonia.nativeandroid.utils.lifecycleActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 *
 * This fragment uses a RecyclerView to display the to do's due today. It supports swipe to refresh
 */
class ToDoFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener,
    OnFragmentInteraction {
    private lateinit var appInstance: AppInstance
    private lateinit var landingPageActivity: LandingPageActivity
    private lateinit var mAdapter: MyTodoAdapter
    private lateinit var switcherFragment: SwitcherFragment
    /**
     * Holds the last list received from the server; it starts empty in init, is replaced on each
     * successful response, and handleError, onRefresh and updateToDos read it to choose between
     * keeping the list and showing the empty, loading or error state.
     */
    private lateinit var toDos: ArrayList<Any>
    private lateinit var popupMenu: PopupMenu
    /**
     * The latest request, kept so onDetach can cancel it; each updateToDos overwrites it, so only
     * the newest call is cancelled.
     */
    private var call: Call<HashMap<String, Any>>? = null
    /**
     * Cleared on the first updateToDos; onRefresh only starts a new request once it is false.
     */
    private var first = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These casts throw if the fragment is not hosted by a LandingPageActivity inside a
        // SwitcherFragment, so the fragment must only be used there.
        landingPageActivity = lifecycleActivity as LandingPageActivity
        appInstance = lifecycleActivity!!.application as AppInstance
        switcherFragment = parentFragment as SwitcherFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_to_do_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init(view)
    }

    /**
     *
     * Initializes the fragment. Initializes the RecyclerView to display to do items.
     * Initializes click listeners and animations.
     */
    private fun init(view: View) {
        // The adapter starts with an empty list and is filled from the response callback.
        mAdapter = MyTodoAdapter(ArrayList(), lifecycleActivity!!.applicationContext)
        val displayMetrics = DisplayMetrics()
        lifecycleActivity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        toDos = ArrayList()

        // The loading animation is two thirds of the screen width, for example 1080 px becomes 720
        // px, with a wrapped height.
        view.findViewById<LottieAnimationView>(R.id.todo_loading).layoutParams = LinearLayout.LayoutParams((displayMetrics.widthPixels / 1.5).toInt(), WRAP_CONTENT)

        view.findViewById<ImageButton>(R.id.ellipsis_imageButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.search_imageButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.next_imageButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.previous_imageButton).setOnClickListener(this)

        view.findViewById<RecyclerView>(R.id.todo_list).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.todo_list).layoutManager = LinearLayoutManager(lifecycleActivity!!.applicationContext)
        // The list sits inside the NestedScrollView, so the outer view does the scrolling and the
        // list's own nested scrolling is turned off.
        view.findViewById<RecyclerView>(R.id.todo_list).isNestedScrollingEnabled = false
        view.findViewById<RecyclerView>(R.id.todo_list).adapter = mAdapter
        // This layout animation is replayed in the callback only for fresh network data.
        view.findViewById<RecyclerView>(R.id.todo_list).layoutAnimation = AnimationUtils.loadLayoutAnimation(lifecycleActivity!!.applicationContext, R.anim.list_layout_animation)
        // The FAB listens to the outer scroll view because the list itself does not scroll.
        view.findViewById<NestedScrollView>(R.id.todo_nestedScrollView).setOnScrollChangeListener(
            FabOnScrollListener(
                view.findViewById<FloatingActionButton>(R.id.newTodo_fab)
            )
        )


        //Set Colors of Material Progress Drawable Color
        view.findViewById<SwipeRefreshLayout>(R.id.todoRefreshLayout).setColorSchemeResources(R.color.Green_20)
        view.findViewById<SwipeRefreshLayout>(R.id.todoRefreshLayout).setOnRefreshListener(this)
        // The spinner starts 40 dp and rests 80 dp from the top, converted to pixels; at density
        // 2.0 that is 80 and 160 px.
        view.findViewById<SwipeRefreshLayout>(R.id.todoRefreshLayout).setProgressViewOffset(
            false, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics)),
            Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, resources.displayMetrics))
        )

        val locale = GlobalFunctions.locale
        val date = SimpleDateFormat(
            "MMM. dd",
            locale
        ).format(Calendar.getInstance().time)
        // The header shows the abbreviated month and two-digit day in the app locale, prefixed
        // with TODAY and uppercased in that same locale.
        view.findViewById<TextView>(R.id.date_textView).text = ("TODAY, $date").toUpperCase(locale)

        // The menu is anchored to the ellipsis button, and its clicks go to onMenuItemClick.
        popupMenu = PopupMenu(lifecycleActivity, view.findViewById<ImageButton>(R.id.ellipsis_imageButton))
        popupMenu.setOnMenuItemClickListener(this)
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.todo_list_menu, popupMenu.menu)

        // A fresh request is made every time the view is created.
        updateToDos()
    }

    /**
     *
     * Makes this fragment capable or intercepting the activities onBackPressed. If the user pressed back here then we reset the scroll position to top.
     */
    override fun onResume() {
        super.onResume()
        // Registered again on each resume; the activity then asks canHandleBackPress before
        // calling onFragmentBackPressed.
        landingPageActivity.setOnFragmentBackPressedInterface(this, "NESTED")
    }

    /**
     *
     * Fires the Retrofit call to retrieve the to do items corresponding to this Fragment.
     */
    private fun updateToDos() {
        // context!! throws if the fragment is no longer attached when a request starts.
        val retrofitInterfaces = RetrofitController.getRetrofit(context!!, EvvoniaApiTags.GET_TODO_LIST).create(RetrofitInterfaces::class.java)
        call =
            retrofitInterfaces.getWorkOrders(appInstance.session!!.token, appInstance.session!!.selectedPropertyID, 50, "id desc")

        call!!.enqueue(
            object : Callback<java.util.HashMap<String, Any>> {
                override fun onResponse(
                    call: Call<HashMap<String, Any>>,
                    response: Response<HashMap<String, Any>>
                ) {
                    // Once the view is destroyed, e.g. another screen replaced this one, there is
                    // nothing to update.
                    if (view == null) return
                    // isSuccessful covers every 2xx code, but only 200 is accepted here; any other
                    // code goes to handleError.
                    if (response.isSuccessful && response.code() == 200) {
                        var fromCache = false
                        // OkHttp leaves networkResponse null when the answer came wholly from its
                        // cache without contacting the server.
                        if (response.raw().networkResponse() == null) fromCache = true

                        // For network answers the inner code is used, because a revalidated cache
                        // entry has an outer code of 200 while the server actually replied 304,
                        // which shows the "No Change" toast.
                        val code = if (!fromCache)
                            response.raw().networkResponse()!!.code()
                        else
                            response.raw().code()
                        if (fromCache) GlobalUI.globalCustomToast(context!!, "CACHED")
                        when (code) {
                            200 -> {
                                if (!fromCache) view!!.findViewById<RecyclerView>(R.id.todo_list).scheduleLayoutAnimation()
                            }
                            304 -> GlobalUI.globalCustomToast(context!!, "No Change")
                        }

                        toDos = response.body()!!["toDos"] as ArrayList<Any>

                        // Stops the loading animation and parks it on a fixed frame so it no
                        // longer loops.
                        if (view!!.findViewById<LottieAnimationView>(R.id.todo_loading).isAnimating) {
                            view!!.findViewById<LottieAnimationView>(R.id.todo_loading).cancelAnimation()
                            view!!.findViewById<LottieAnimationView>(R.id.todo_loading).frame = 13
                        }
                        if (view!!.findViewById<LottieAnimationView>(R.id.todo_error_loading).isAnimating) view!!.findViewById<LottieAnimationView>(
                            R.id.todo_error_loading
                        ).cancelAnimation()

                        // Both branches give the list to the adapter; only an empty list shows the
                        // background panel with the none-due message.
                        if (toDos.isNotEmpty()) {
                            mAdapter.updateToDos(toDos)
                            mAdapter.notifyDataSetChanged()
                            view!!.findViewById<LinearLayout>(R.id.todo_background).visibility = GONE
                            view!!.findViewById<LinearLayout>(R.id.todo_error_background).visibility = GONE
                        } else {
                            mAdapter.updateToDos(toDos)
                            mAdapter.notifyDataSetChanged()
                            view!!.findViewById<LinearLayout>(R.id.todo_error_background).visibility = GONE
                            view!!.findViewById<LinearLayout>(R.id.todo_background).visibility = VISIBLE
                            view!!.findViewById<TextView>(R.id.todoState_textView).text = getString(R.string.HC_TO_DO_LIST_NONE_DUE_TODAY)
                        }
                    } else {
                        handleError()
                    }

                    // The spinner is cleared after both success and error.
                    view!!.findViewById<SwipeRefreshLayout>(R.id.todoRefreshLayout).isRefreshing = false
                }

                override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                    LOGGER.logInformation("TODO", "FAILED")
                    // A cancelled call, as made in onDetach, or a fragment whose view is destroyed
                    // has no view to update, so the error UI is skipped.
                    if (call.isCanceled || view == null) return
                    handleError()
                }

            }
        )

        if (first) {
            first = false
        }

        // This runs right after enqueue, before any response, so the spinner shows only when
        // earlier data is on screen; with an empty list, onRefresh shows the Lottie loader
        // instead.
        view!!.findViewById<SwipeRefreshLayout>(R.id.todoRefreshLayout).isRefreshing = toDos.isNotEmpty()
    }

    /**
     *
     * Handles an error that occurs during the retrieval of to do items. If there is no data available then an error is displayed
     */
    private fun handleError() {
        // With data already on screen, an error keeps the list and hides both panels; with no
        // data, the error panel and its animation are shown.
        view!!.findViewById<SwipeRefreshLayout>(R.id.todoRefreshLayout).isRefreshing = false
        if (view!!.findViewById<LottieAnimationView>(R.id.todo_loading).isAnimating) {
            view!!.findViewById<LottieAnimationView>(R.id.todo_loading).cancelAnimation()
            view!!.findViewById<LottieAnimationView>(R.id.todo_loading).frame = 13
        }
        if (toDos.isNotEmpty()) {
            view!!.findViewById<LinearLayout>(R.id.todo_background).visibility = GONE
            view!!.findViewById<LinearLayout>(R.id.todo_error_background).visibility = GONE
            if (view!!.findViewById<LottieAnimationView>(R.id.todo_error_loading).isAnimating) view!!.findViewById<LottieAnimationView>(
                R.id.todo_error_loading
            ).cancelAnimation()
        } else {
            view!!.findViewById<LinearLayout>(R.id.todo_background).visibility = GONE
            view!!.findViewById<LinearLayout>(R.id.todo_error_background).visibility = VISIBLE
            view!!.findViewById<LottieAnimationView>(R.id.todo_error_loading).playAnimation()
        }
    }

    /**
     *
     * Fire the Retrofit call to refresh the to do items. Also Restarts the Lottie animation of the loading symbol
     */
    override fun onRefresh() {
        // After init, first is false, so every swipe triggers a request; with no data yet, the
        // message and loading animation replace the spinner, which updateToDos has just turned
        // off.
        if (!first) updateToDos()
        if (toDos.isEmpty()) {
            view!!.findViewById<TextView>(R.id.todoState_textView).text = getString(R.string.HC_WONDERFUL_THINGS_HAPPENING)
            view!!.findViewById<LottieAnimationView>(R.id.todo_loading).playAnimation()
        }
    }

    override fun onClick(view: View) {
        // Every registered button vibrates, but only the ellipsis and search buttons have a
        // further action.
        GlobalUI.defaultVibrate(context!!)
        when (view.id) {
            R.id.ellipsis_imageButton -> popupMenu.show()
            R.id.search_imageButton ->
                startActivityForResult(
                    Intent(lifecycleActivity, SearchActivity::class.java),
                    TodoConfig.TODO_SEARCH_RESULT_CODE
                )
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        GlobalUI.defaultVibrate(context!!)
        // Returning false reports the item as not consumed, so other handlers may still act on it.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only non-OK results from search reach super; OK results and other request codes are
            // dropped.
            TodoConfig.TODO_SEARCH_RESULT_CODE -> if (resultCode != Activity.RESULT_OK) super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     *
     * Cancels any outstanding network calls when we leave this fragment
     */
    override fun onDetach() {
        // The cancelled call reaches onFailure with isCanceled set, which returns before touching
        // the UI.
        if (call != null) call!!.cancel()
        super.onDetach()
    }

    /**
     *
     * Returns a boolean to indicate to the Activity that we can handle the onBackPressed.
     */
    override fun canHandleBackPress(): Boolean {
        // The back press is claimed only while the view exists, the fragment is added and the
        // content is scrolled away from the top; at the top, back goes to the activity.
        return view != null && isAdded && view!!.findViewById<NestedScrollView>(R.id.todo_nestedScrollView).scrollY != 0
    }

    /**
     *
     * Resets the scroll position of this Layout to 0,0 when the user presses back
     */
    override fun onFragmentBackPressed() {
        // Scrolls to the top and expands the toolbar with animation, so the next back press is no
        // longer claimed here.
        view!!.findViewById<NestedScrollView>(R.id.todo_nestedScrollView).scrollTo(0, 0)
        view!!.findViewById<AppBarLayout>(R.id.customToolbar_View).setExpanded(true, true)
    }

    override fun getFragment(): Fragment {
        return this
    }

    companion object {
        const val TAG = "TODO_FRAGMENT"

        /**
         * Takes no arguments; all state is built in onCreate and init.
         */
        fun newInstance(): ToDoFragment {
            return ToDoFragment()
        }
    }
}
