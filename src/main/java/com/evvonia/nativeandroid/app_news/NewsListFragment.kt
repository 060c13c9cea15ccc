/*
 * Lists news entries in a RecyclerView backed by the inherited viewModel. init builds an adapter
 * that reads viewModel.list and watches that list to redraw. It also sets up the toolbar, the
 * swipe refresh and the loading animation, then asks for the news with getNewsList; onStart
 * watches viewModel.STATE with the inherited stateObserver. Tapping an entry opens
 * NewsEntryActivity with the entry's ID and its JSON. The list is kept across recreation as JSON
 * in the saved-state Bundle.
 */
package com.evvonia.nativeandroid.app_news

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.models.News
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.view_holders.NewsViewHolder
import com.evvonia.nativeandroid.views.NestedListFragment

class NewsListFragment: NestedListFragment(), OnFragmentInteraction, SwipeRefreshLayout.OnRefreshListener {

    // RecyclerView Adapter
    private var newsAdapter: RecyclerView.Adapter<NewsViewHolder>? = null

    companion object {
        const val TAG = "NEWS_FRAGMENT"

        @JvmStatic
        fun newInstance(): NewsListFragment {
            return NewsListFragment()
        }
    }

    // Lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_nested_list_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
    }

    override fun onStart() {
        super.onStart()
        // Observe List States
        viewModel.STATE.observe(this, stateObserver)

    }

    private fun init(view: View) {
        // The adapter keeps no list of its own: each call reads the count and the items from
        // viewModel.list.
        newsAdapter = object : RecyclerView.Adapter<NewsViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
                return NewsViewHolder.create(parent)
            }

            override fun getItemCount(): Int {
                // viewModel.list must hold a value whenever the RecyclerView asks, or the !!
                // throws.
                return viewModel.list.value!!.size
            }

            override fun onBindViewHolder(viewHolder: NewsViewHolder, position: Int) {
                // Every element must be a News for this cast to pass.
                val news = viewModel.list.value!![position] as News
                viewHolder.bind(news)
                viewHolder.layout.setOnClickListener {
                    GlobalUI.defaultVibrate(context!!)
                    // Open News
                    val intent = Intent(lifecycleActivity, NewsEntryActivity::class.java)
                    intent.putExtra(NewsEntryActivity.NEWS_ID_REFERENCE, news.id)
                    // The whole entry is sent along so NewsEntryActivity can show it without a
                    // request; it reads the JSON back with the same serializeNulls Gson setup.
                    intent.putExtra(NewsEntryActivity.NEWS_ENTRY_REFERENCE, GsonBuilder().serializeNulls().create().toJson(news, object : TypeToken<News>() {}.type))
                    startActivity(intent)
                }
            }
        }

        viewModel.loadingStateText = getString(R.string.HC_NO_NEWS_ENTRIES)
        viewModel.nullStatePosition = 0f
        viewModel.list.observe(this, Observer {
            // Any change redraws every row, since the adapter has no old copy to compare against.
            newsAdapter?.notifyDataSetChanged()
        })

        view.findViewById<TextView>(R.id.toolbarText_textView).text = view.context.getString(R.string.APPLICATION_News)

        // RecyclerView
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
            adapter = newsAdapter
        }

        // Refresh Layout
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            // Setup Swipe Refresh
            setColorSchemeResources(R.color.Green_20)
            setOnRefreshListener(this@NewsListFragment)
            // The spinner moves from 40dp to 80dp below the top, converted to pixels by screen
            // density and rounded.
            setProgressViewOffset(false, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, this.resources.displayMetrics)), Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, this.resources.displayMetrics)))
        }

        // Loading Lottie
        view.findViewById<LottieAnimationView>(R.id.loading_lottie).apply {
            setAnimation("calendar_list_loading.json")
            imageAssetsFolder = "native_loading/"
        }

        // This is the first load; later loads come from pull-to-refresh through onRefresh.
        viewModel.getNewsList()
    }

    override fun onRefresh() {
        viewModel.getNewsList()
    }

    override fun onFragmentBackPressed() {
        if (isAdded) {
        }
    }

    override fun getFragment(): Fragment {
        return this
    }

    // Back press is not handled by this Fragment
    override fun canHandleBackPress() = false

    // Android Lifecycle to restore Activity/Fragment State
    override fun onSaveInstanceState(outState: Bundle) {
        // The list is saved only after viewModel marks it initialized, when value!! is taken to be
        // non-null; onViewStateRestored reads it back under the same LIST key.
        if (viewModel.initialized) {
            val gson = Gson()
            val listString = gson.toJson(viewModel.list.value!!)
            outState.putString("LIST", listString)
        }
        outState.apply {
            super.onSaveInstanceState(outState)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Check for Saved Activity/Fragment State
        savedInstanceState?.let {
            // Fragments get this call after onViewCreated, so init has already called getNewsList
            // by the time the saved list is put back and marked initialized.
            val listString = it.getString("LIST", null)
            listString?.let {
                val gson = Gson()
                // Gson reads the JSON into an array of News, which is copied into a new ArrayList
                // for the LiveData.
                val news = gson.fromJson(it, Array<News>::class.java)
                viewModel.list.value = ArrayList(news.toMutableList())
                viewModel.initialized = true
            }
        }
    }


}
