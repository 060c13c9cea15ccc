/*
 * Shows one calendar event on a swipe-away screen: its type, name, dates, repeat rule, poster,
 * sharing department and description. onCreate passes the calendar id and an optional entry
 * reference from the intent to a CalendarEntryViewModel, then observes that view model's STATE and
 * calendarEvent live data. Each emitted event is drawn by loadData, and each loading state drives
 * the pull-to-refresh spinner and the error snackbar. A pull-to-refresh calls getEvent again, and
 * its results come back through the same two observers.
 */
package com.evvonia.nativeandroid.app_calendar

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.CalendarEvent
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.view_models.CalendarEntryViewModel
import com.evvonia.nativeandroid.views.EvvoniaSwipeAwayActivity

import java.util.Calendar

/**
 * The activity is its own refresh listener; init registers it with the SwipeRefreshLayout, and
 * onRefresh handles the gesture.
 */
class CalendarEntryActivity : EvvoniaSwipeAwayActivity(), SwipeRefreshLayout.OnRefreshListener{

    /**
     * Assigned in onCreate before any observer or refresh callback can use it; reading it earlier
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: CalendarEntryViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar_entry)

        // LAYOUT_STABLE | LAYOUT_FULLSCREEN | LIGHT_STATUS_BAR
        updateStatusBar(window, resources, findViewById<LinearLayout>(R.id.layout), View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        // Only visibility is set here; the icon image is chosen later in loadData from the event
        // type.
        val mToolBarIcon = findViewById<ImageView>(R.id.toolbarIcon_imageView)
        mToolBarIcon.visibility=View.VISIBLE


        // Scoped to this activity, so the same view model instance is returned after a
        // configuration change such as rotation.
        viewModel = ViewModelProviders.of(this).get(CalendarEntryViewModel::class.java)

        // A missing extra gives 0.
        viewModel.calendarID = intent.getIntExtra(CALENDAR_ID_KEY,0)

        val mEntryReference = intent.getStringExtra(CAL_ENTRY_REFERENCE)

        // Only a non-blank reference goes to setEntryObject; a missing, empty or whitespace-only
        // extra falls back to getEvent.
        if(!mEntryReference.isNullOrBlank()){
            viewModel.setEntryObject(mEntryReference)
        }else{
            viewModel.getEvent()
        }

        // The observers are registered after the load is started, but LiveData hands an observer
        // the latest value once the activity is started, so a value set earlier is still
        // delivered.
        viewModel.STATE.observe(this , Observer{
            handleLoadingStates(it)
        })

        viewModel.calendarEvent.observe(this , Observer{
            loadData(it)
        })
    }

    /**
     * onPostCreate runs after onCreate has finished and the content view exists, so the views init
     * looks up are available.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init(){

        // BACK BUTTON
        findViewById<ImageView>(R.id.back_imageButton).setOnClickListener {
            GlobalUI.defaultVibrate(this)
            onBackPressed()
        }

        //SWIPE REFRESH LAYOUT SETUP
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.Green_20)
        swipeRefreshLayout.setOnRefreshListener(this)
        // The spinner's end offset is 40dp converted to pixels; at a density of 2.0 that is 80 px.
        // false means no scale animation.
        swipeRefreshLayout.setProgressViewOffset(false, 0, Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            40f, swipeRefreshLayout.resources.displayMetrics )))
    }


    /**
     * Called for every calendarEvent emission, so each refresh rewrites all the fields below from
     * the new event.
     */
    private fun loadData(it: CalendarEvent) {

        // REMOVE SWIPE REFRESH
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false

        // EVENT TYPE
        val mToolBarIcon = findViewById<ImageView>(R.id.toolbarIcon_imageView)
        val mEventType: String
        // Each known type sets both the toolbar label and its icon; any unlisted value shows the
        // generic event label and icon.
        when(it.eventType){

            CalendarEvent.HOLIDAY -> {
                mEventType = (getString(R.string.ATTENDANCE_TYPE_Holiday))
                mToolBarIcon.setImageResource(R.drawable.ic_holiday)
            }

            CalendarEvent.BIRTHDAY -> {
                mEventType = (getString(R.string.HC_BIRTHDAY))
                mToolBarIcon.setImageResource(R.drawable.ic_birthday)
            }

            CalendarEvent.VENDOR -> {
                mEventType = (getString(R.string.MENU_Vendor))
                mToolBarIcon.setImageResource(R.drawable.ic_vendor)
            }

            CalendarEvent.INSPECTION -> {
                mEventType = (getString(R.string.HC_INSPECTION))
                mToolBarIcon.setImageResource(R.drawable.ic_inspection)
            }

            CalendarEvent.OTHER -> {
                mEventType = (getString(R.string.HC_OTHER))
                mToolBarIcon.setImageResource(R.drawable.ic_other)
            }

            else -> {
                mEventType = (getString(R.string.TASK_CATEGORY_Event))
                mToolBarIcon.setImageResource(R.drawable.ic_event)
            }
        }

        // DATE
        val mCalendarEndDate = Calendar.getInstance()
        mCalendarEndDate.time = it.endDate

        val mCalendarStartDate  = Calendar.getInstance()
        mCalendarStartDate.time = it.startDate

        var mTwoDateTime = ""
        // An all-day event counts as one date only when the day-of-year and the year both match in
        // the device's default time zone. The year check is needed because 10 March in two
        // different years has the same day-of-year. Start and end both on 10 March gives "All day"
        // plus that date; an all-day event from 10 to 12 March uses the range format instead.
        if(it.allDayEvent && mCalendarEndDate.get(Calendar.DAY_OF_YEAR) == mCalendarStartDate.get(
                Calendar.DAY_OF_YEAR) && mCalendarEndDate.get(Calendar.YEAR) == mCalendarStartDate.get(
                Calendar.YEAR)){
            mTwoDateTime = getString(R.string.HC_ALL_DAY) + " " + DateHelper.getSimpleDateWithWeekdayYear(mCalendarStartDate)
        }else{
            // EVENT TIME
            mTwoDateTime = DateHelper.getDateRangeFormat(findViewById<LinearLayout>(R.id.layout).context, it.startDate, it.endDate, false)

        }


            // REPEATING EVENT INFO
            if (it.repeatId != CalendarEvent.REPEAT_NEVER && it.repeatId != 0){

                // The repeat row is shown only when repeatId is neither REPEAT_NEVER nor 0.
                findViewById<LinearLayout>(R.id.repeat_layout).visibility = View.VISIBLE

                // Any repeat value other than week, month or year uses the daily wording.
                // repeatEndDate is passed as both start and end, so the range formatter yields the
                // single end date that fills the string's placeholder.
                findViewById<TextView>(R.id.repeat_textView).text = getString(when {
                    it.repeatId == CalendarEvent.REPEAT_WEEK -> R.string.HC_REPEATS_EVERY_WEEK_UNTIL_X
                    it.repeatId == CalendarEvent.REPEAT_MONTH -> R.string.HC_REPEATS_EVERY_MONTH_UNTIL_X
                    it.repeatId == CalendarEvent.REPEAT_YEAR -> R.string.HC_REPEATS_EVERY_YEAR_UNTIL_X
                    else -> R.string.HC_REPEATS_EVERY_DAY_UNTIL_X
                }
                    , DateHelper.getDateRangeFormat(findViewById<LinearLayout>(R.id.layout).context, it.repeatEndDate, it.repeatEndDate, false))
            }

            // EVENT TYPE
            findViewById<TextView>(R.id.toolbarText_textView).text = mEventType

            // EVENT NAME
            findViewById<TextView>(R.id.eventName_textView).text = it.name

            // DATE
            findViewById<TextView>(R.id.date_textView).text = mTwoDateTime


            // POSTED BY
            val postCal = Calendar.getInstance()
            postCal.time = it.postDate
            // The formatted string has every occurrence of postByName wrapped in a font tag. Its
            // colour is the Gray_50 ARGB int written in decimal. Only API levels above N, that is
            // 25 and up, get the two-argument fromHtml with CSS colour parsing; API 24 and below
            // use the one-argument form.
            findViewById<TextView>(R.id.postBy_textView).text = when{
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N -> Html.fromHtml(getString(R.string.HC_POSTED_BY_X_ON_Y,it.postByName, DateHelper.getSimpleDateWithYear(postCal)).replace(it.postByName,"<font color='${getColor(R.color.Gray_50)}'>" + it.postByName + "</font>"), Html.FROM_HTML_OPTION_USE_CSS_COLORS)

                else -> Html.fromHtml(getString(R.string.HC_POSTED_BY_X_ON_Y,it.postByName, DateHelper.getSimpleDateWithYear(postCal)).replace(it.postByName,"<font color='" + getColor(R.color.Gray_50).toString() + "'>" + it.postByName + "</font>"))
            }

            // DEPARTMENT SHARE WITH
            findViewById<TextView>(R.id.department_textView).text = getString(when(it.department_id){

                //0 Private, 1 Management, 2 Maintenance / Engineering
                EvvoniaConfig.DEPARTMENT_PRIVATE -> R.string.HC_PRIVATE_EVENT
                // Any department_id not matched by a branch, including unknown ids, is shown as
                // all departments.
                EvvoniaConfig.DEPARTMENT_MANAGEMENT -> R.string.DEPARTMENT_Management
                EvvoniaConfig.DEPARTMENT_ENGINEERING -> R.string.DEPARTMENT_Engineering

                //3 Rooms / FrontOffice
                EvvoniaConfig.DEPARTMENT_FRONT_DESK -> R.string.DEPARTMENT_Front_Desk

                //4 Housekeeping
                EvvoniaConfig.DEPARTMENT_HOUSEKEEPING -> R.string.DEPARTMENT_Housekeeping

                //5 Sales / Marketing
                EvvoniaConfig.DEPARTMENT_SALES_MARKETING -> R.string.DEPARTMENT_Sales_Marketing

                //6 Corporate Management
                EvvoniaConfig.DEPARTMENT_CORPORATE_MANAGEMENT -> R.string.DEPARTMENT_Corporate_Management

                //7 Corporate Support
                EvvoniaConfig.DEPARTMENT_CORPORATE_SUPPORT -> R.string.DEPARTMENT_Corporate_Support

                //8 Food & Beverage / Restaurant
                EvvoniaConfig.DEPARTMENT_FOOD_BEVERAGE -> R.string.DEPARTMENT_Food_Beverage

                //9 Regional Management
                EvvoniaConfig.DEPARTMENT_REGIONAL_MANAGEMENT -> R.string.DEPARTMENT_Regional_Management

                //All Departments
                else -> R.string.HC_ALL_DEPARTMENTS
            })

            // DESCRIPTION
            if(it.description.isNullOrBlank()){
                // A null, empty or whitespace-only description shows the null-state view and hides
                // the text view.
                findViewById<LinearLayout>(R.id.description_nullState).visibility = View.VISIBLE
                findViewById<TextView>(R.id.description_textView).visibility = View.GONE

            }else{
                findViewById<LinearLayout>(R.id.description_nullState).visibility = View.GONE

                findViewById<TextView>(R.id.description_textView).visibility = View.VISIBLE
                // Leading and trailing whitespace is trimmed; the blank check above guarantees
                // something remains.
                findViewById<TextView>(R.id.description_textView).text = it.description.trim()
            }

            // Department Type
            findViewById<ImageView>(R.id.department_imageView).setImageResource(if(it.department_id != EvvoniaConfig.DEPARTMENT_PRIVATE) R.drawable.ic_department else R.drawable.ic_single_person)

            // POSTED BY PROFILE SHOT
            Glide.with(this).asDrawable().thumbnail(0.5f).load(Uri.parse(it.postByImg))
                .apply(RequestOptions.placeholderOf(R.drawable.custom_placeholder_circle))
                .apply(RequestOptions.circleCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true)))
                .into(findViewById<ImageView>(R.id.postBy_imageView))

    }

    /**
     * A refresh always goes through getEvent, even when the screen was first filled from an entry
     * reference.
     */
    override fun onRefresh() {
        viewModel.getEvent()
    }

    /**
     * Only success, error and loading are handled; any other state value leaves the spinner as it
     * is.
     */
    private fun handleLoadingStates(it: Int) {
        val swipeRefreshLayout: SwipeRefreshLayout? = findViewById(R.id.swipeRefreshLayout)
        when(it){
            LoadingState.STATE_SUCCESS -> {
                if(swipeRefreshLayout != null)swipeRefreshLayout.isRefreshing = false
            }
            LoadingState.STATE_ERROR -> {
                if(swipeRefreshLayout != null) swipeRefreshLayout.isRefreshing = false

                // The snackbar appears only when no event has been loaded yet. If a refresh fails
                // after an event is already shown, the spinner just stops and the old content
                // stays.
                if(viewModel.calendarEvent.value == null)GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, findViewById<LinearLayout>(R.id.layout), getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG),null,true)
            }
            LoadingState.STATE_LOADING ->{
                if(swipeRefreshLayout != null) swipeRefreshLayout.isRefreshing = true

            }
        }
    }

    /**
     * Intent extra keys that callers use to pass the calendar id and the optional entry reference
     * to this activity.
     */
    companion object{
        const val CAL_ENTRY_REFERENCE = "CAL_ENTRY_REFERENCE"
        const val CALENDAR_ID_KEY = "CALENDAR_ID_KEY"
    }

}
