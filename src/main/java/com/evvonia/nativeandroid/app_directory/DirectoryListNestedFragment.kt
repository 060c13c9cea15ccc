/*
 * Shows one page of the directory pager as a list backed by the inherited viewModel. The page
 * index from the arguments goes into viewModel.currentTab. The list is fetched on the first
 * initList call, made either by the pager host or here when the page is visible at view creation,
 * and again on every swipe refresh. The adapter reads viewModel.list directly, and an observer
 * added in onStart tells it of changes. Tapping a row sends that entry as Gson JSON to
 * DirectoryEntryActivity. The list is saved as JSON in the state bundle, and restoring it marks
 * the viewModel initialized so initList does not fetch it again.
 */
package com.evvonia.nativeandroid.app_directory

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.models.Directory
import com.evvonia.nativeandroid.models.Property
import com.evvonia.nativeandroid.models.User
import com.evvonia.nativeandroid.models.Vendor
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.view_holders.DirectoryViewHolder
import com.evvonia.nativeandroid.views.NestedListFragment
import kotlinx.android.synthetic.main.fragment_nested_list.view.*

class DirectoryListNestedFragment : NestedListFragment(), OnFragmentInteraction, SwipeRefreshLayout.OnRefreshListener{

    companion object
    {
        // Bundle key for the page index written by newInstance.
        private const val PAGE = "PAGE"
        const val TAG = "DIRECTORY_LIST_NESTED_FRAGMENT"

        @JvmStatic
        fun newInstance(page: Int): DirectoryListNestedFragment
        {
            val args = Bundle()
            args.putInt(PAGE, page)
            val fragment = DirectoryListNestedFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_nested_list, container, false)
    }

    private var directoryAdapter: RecyclerView.Adapter<DirectoryViewHolder>? = null

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        directoryAdapter =  object : RecyclerView.Adapter<DirectoryViewHolder>(){
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): DirectoryViewHolder {
                return DirectoryViewHolder.create(parent)
            }

            override fun onBindViewHolder(
                holder: DirectoryViewHolder,
                position: Int
            ) {
                // Each list element is cast to Directory; only the row at position 0 passes true
                // to bind.
                val directory = viewModel.list.value!![position] as Directory
                holder.bind(directory, position == 0)

                holder.layout.setOnClickListener()
                {
                    GlobalUI.defaultVibrate(context!!)

                    val intent = Intent(lifecycleActivity, DirectoryEntryActivity::class.java)

                    // The entry type picks which nested object is serialised and which id is sent;
                    // any type other than employee or property is handled as a vendor.
                    val id = when(directory.type)
                    {
                        Directory.TYPE_EMPLOYEE ->
                        {
                            // serializeNulls writes null fields as explicit JSON nulls instead of
                            // leaving them out.
                            intent.putExtra(
                                DirectoryEntryActivity.DIRECTORY_ENTRY_REFERENCE,
                                GsonBuilder()
                                    .serializeNulls()
                                    .create()
                                    .toJson(directory.employee!!, User::class.java)
                            )
                            directory.employee!!.id
                        }

                        Directory.TYPE_PROPERTY ->
                        {
                            intent.putExtra(
                                DirectoryEntryActivity.DIRECTORY_ENTRY_REFERENCE,
                                GsonBuilder()
                                    .serializeNulls()
                                    .create()
                                    .toJson(directory.property!!, Property::class.java)
                            )
                            directory.property!!.propertyID
                        }

                        else ->
                        {
                            intent.putExtra(
                                DirectoryEntryActivity.DIRECTORY_ENTRY_REFERENCE,
                                GsonBuilder()
                                    .serializeNulls()
                                    .create()
                                    .toJson(directory.vendor!!, Vendor::class.java)
                            )
                            directory.vendor!!.id
                        }
                    }

                    intent.putExtra(DirectoryEntryActivity.DIRECTORY_ID_KEY, id)

                    intent.putExtra(DirectoryEntryActivity.DIRECTORY_ENTRY_TYPE, directory.type)

                    startActivity(intent)
                    lifecycleActivity?.overridePendingTransition(R.animator.rl_enter_end, R.animator.fade_exit)
                }
            }

            override fun getItemCount(): Int {
                 // viewModel.list must hold a value whenever the RecyclerView asks for the count,
                 // or the !! throws.
                 return viewModel.list.value!!.size
            }
        }

        //update view model
        viewModel.loadingStateText = getString(R.string.HC_NO_DIRECTORY_ENTRIES)
        viewModel.nullStatePosition = 0F
        // Falls back to 0 when there are no arguments; getInt also returns 0 for a missing key.
        viewModel.currentTab = (arguments?.getInt(PAGE) ?: 0)

        //init recyclerview
        view.recyclerView.apply {
            layoutManager = LinearLayoutManager(context!!)
            // With nested scrolling off, the page's scroll position is read from nestedScrollView
            // for back-press handling.
            isNestedScrollingEnabled = false
            adapter = directoryAdapter
        }

        //init swipe refresh
        view.refreshLayout.apply {
            setColorSchemeResources(R.color.Green_20)
            setOnRefreshListener(this@DirectoryListNestedFragment)
            // The end offset is 56dp converted to pixels; at a density of 2.0 this gives 112px.
            setProgressViewOffset(false, 0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56F, resources.displayMetrics)))
        }

        //init lottie
        view.loading_lottie.apply {
            setAnimation("directory_list_loading.json")
            imageAssetsFolder = "native_loading/"
        }

        //Load the list if fragment is the pager's current page
        if (userVisibleHint) {
            initList()
        }
    }

    override fun onStart()
    {
        super.onStart()

        // Observed once until destroy; LiveData pauses the observer while stopped.
        if (!viewModel.list.hasObservers()) viewModel.list.observe(this){
            directoryAdapter?.notifyDataSetChanged()
        }
    }

    fun initList(){
        // The initialized flag keeps reselecting the page from fetching again; onRefresh skips
        // this check.
        if(!viewModel.initialized){
            viewModel.getDirectoryList()
        }
    }

    override fun onRefresh() {
        viewModel.getDirectoryList()
    }

    override fun canHandleBackPress(): Boolean
    {
        // A non-zero scroll offset means the page can handle a back press by scrolling to the top.
        if(view != null && view!!.nestedScrollView.scrollY != 0)
        {
                return true
        }
        return false
    }

    fun getBackPressInterface() : OnFragmentInteraction{
        return this
    }

    override fun onFragmentBackPressed() {
        view?.nestedScrollView?.smoothScrollTo(0, 0)
    }

    override fun getFragment(): Fragment {
        return this
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The list is saved only after it has been loaded, under the same "LIST" key that
        // onViewStateRestored reads.
        if(viewModel.initialized)
        {
            val gson = Gson()
            outState.putString("LIST", gson.toJson(viewModel.list.value!!))
        }

        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.getString("LIST", null)?.let()
        {
            // Rebuilds the list from the saved JSON array into a new ArrayList and marks it
            // initialized, so a later initList call does not refetch.
            viewModel.list.value = ArrayList(Gson().fromJson(it, Array<Directory>::class.java).toMutableList())
            viewModel.initialized = true
        }
    }
}
