/*
 * Shows one news article: its headline, its body text and a "posted by" line with the author's
 * name tinted and the post date. The article either arrives as Gson JSON in the launching Intent
 * and is shown at once, or, when that extra is missing or blank, is fetched from the server by ID
 * with the refresh spinner running. Both paths store it in news and then call loadData; a
 * pull-down always fetches again through onRefresh.
 */
package com.evvonia.nativeandroid.app_news

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.GsonBuilder
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.models.News
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.EvvoniaActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsEntryActivity : EvvoniaActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Sent to the server by onRefresh; stays 0 when the launching Intent has no NEWS_ID_REFERENCE
     * extra.
     */
    var newsID: Int = 0
    /**
     * Stays null until the Intent JSON is parsed or a successful reply arrives; while it is null
     * loadData leaves the views untouched.
     */
    var news: News? = null

    /**
     * The news list fills both extras: the ID as an Int and the whole entry as a JSON string
     * written with serializeNulls.
     */
    companion object {
        const val NEWS_ID_REFERENCE = "NEWS_ID_REFERENCE"
        const val NEWS_ENTRY_REFERENCE = "NEWS_ENTRY_REFERENCE"
    }

    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_entry)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // init looks views up, so it must run after setContentView in onCreate.
        init()
    }

    private fun init() {
        newsID = intent.getIntExtra(NEWS_ID_REFERENCE, 0)
        // Setup UI
        findViewById<ImageView>(R.id.back_imageButton).setOnClickListener {
            GlobalUI.defaultVibrate(this)
            // Calls the inherited back handling directly, skipping any onBackPressed override on
            // this class.
            super.onBackPressed()
        }
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.Green_20)
        swipeRefreshLayout.setOnRefreshListener(this)
        // The spinner moves from 0dp to 40dp below the top; applyDimension scales dp by screen
        // density (40dp at density 2.0 is 80px) and Math.round gives the Int pixels the call
        // takes.
        swipeRefreshLayout.setProgressViewOffset(
            false,
            Math.round(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    0f,
                    swipeRefreshLayout.resources.displayMetrics
                )
            ),
            Math.round(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    40f,
                    swipeRefreshLayout.resources.displayMetrics
                )
            )
        )
        // Load Article out of the Intent extras
        val newsJson = intent.getStringExtra(NEWS_ENTRY_REFERENCE)
        // From News List load passed News Object
        if (!newsJson.isNullOrBlank()) {
            // No request is made on this path until the user pulls to refresh.
            news = GsonBuilder().serializeNulls().create().fromJson(newsJson, News::class.java)
            loadData()
        }
        // Otherwise get News Object from the server by newsID
        else {
            // Calling onRefresh directly does not show the spinner, so it is switched on here;
            // both callbacks switch it off.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
            onRefresh()
        }
    }

    /**
     * When appInstance or its session is null the block is skipped and no request is made. With
     * Retrofit on Android, enqueue runs the call in the background and delivers both callbacks on
     * the main thread, so they can touch views.
     */
    override fun onRefresh() {
        // Make server Request
        // Token is needed to make server Request!
        appInstance?.session?.let {
            // Prepare Request Caller
            val api: RetrofitInterfaces = RetrofitController.getRetrofit(this, EvvoniaApiTags.GET_NEWS_ENTRY).create(RetrofitInterfaces::class.java)
            // Make Request
            api.getNewsEntry(appInstance!!.session!!.token, newsID).enqueue(object : Callback<HashMap<String, Any>> {
                // Network or conversion failure: the spinner stops, a red snackbar appears and
                // news keeps its previous value.
                override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                    // Finish refreshing
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    // Inform User
                    GlobalUI.customEvvoniaSnackBar(this@NewsEntryActivity, GlobalUI.COLOR_RED, findViewById<CoordinatorLayout>(R.id.layout), getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
                }
                // A successful reply with a null body only stops the spinner.
                override fun onResponse(call: Call<HashMap<String, Any>>, response: Response<HashMap<String, Any>>) {
                    // Finish refreshing
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    // Successful response from server
                    if (response.isSuccessful) {
                        // News Object ready to use
                        response.body()?.let {
                            news = it["news"] as News
                            loadData()
                        }
                    }
                    else {
                        // Request was not successful
                        GlobalUI.customEvvoniaSnackBar(this@NewsEntryActivity, GlobalUI.COLOR_RED, findViewById<CoordinatorLayout>(R.id.layout), getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
                    }
                }
            })
        }
    }

    /**
     * The year is printed only when the post's year differs from the current one: the pattern is
     * MMM dd, or MMM dd, yyyy for older posts.
     */
    private fun loadData() {
        // Prepare News Data
        news?.let {
            // Format PostDate
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            val dateYear = Calendar.getInstance()
            dateYear.setTime(it.postDate)

            var showYear = false

            if (currentYear != dateYear.get(Calendar.YEAR))
                showYear = true

            val dateFormat = SimpleDateFormat(if (showYear) "MMM dd, yyyy" else "MMM dd", GlobalFunctions.locale)
            // postDate.time is epoch milliseconds, which DateFormat.format accepts as a Number.
            val date = dateFormat.format(it.postDate.time)
            val replaceString = getString(R.string.HC_POSTED_BY_X_ON_Y, it.postByName, date)
            // Every occurrence of the author's name in the resource text is wrapped in a font tag
            // holding the int from getColor, so Html.fromHtml can tint it.
            val spannable = replaceString.replace(it.postByName, "<font color='" + getColor(R.color.Gray_50) + "'>" + it.postByName + "</font>")

            // Set UI
            findViewById<TextView>(R.id.postBy_textView).text = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                // The overload with flags exists from API 24; because the check uses >, API 24
                // itself takes the one-argument call.
                Html.fromHtml(spannable, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
            }
            else {
                Html.fromHtml(spannable)
            }

            findViewById<TextView>(R.id.headline_textView).text = it.headline
            // body must not be null here, or the !! throws.
            findViewById<TextView>(R.id.description_textView).text = it.body!!.trim()
        }
    }

}
