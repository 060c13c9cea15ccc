/*
 * Shows the sample messages from MessageDummy in a vertical list inside a nested scroll view, with
 * pull-to-refresh and a floating action button. onCreate registers the fragment with the host
 * LandingPageActivity under the tag "NESTED". onCreateView inflates the layout, wires up the list,
 * the scroll listener, the refresh listener and the button, and stores the root view. onRefresh
 * reads its view through that stored root, so it depends on onCreateView having run first.
 */
package com.evvonia.nativeandroid.comp_messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.FabOnScrollListener
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.lifecycleActivity

/**
 * A fragment representing a list of Items.
 */
class MessagesFragment : Fragment(), OnFragmentInteraction, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host to be a LandingPageActivity; a null or different host makes
        // the cast throw while the fragment is being created.
        lifecycleActivity.let { (it as LandingPageActivity).setOnFragmentBackPressedInterface(this, "NESTED") }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        root = inflater.inflate(R.layout.fragment_messages, container, false)

        // Set the adapter
        with(root.findViewById<RecyclerView>(R.id.list)) {
            layoutManager = LinearLayoutManager(this@MessagesFragment.context)
            // With nested scrolling off, scroll gestures go to the enclosing NestedScrollView,
            // which is the view the scroll listener below watches.
            isNestedScrollingEnabled = false
            // The adapter gets MessageDummy.ITEMS itself, so the row count follows that shared
            // list; the !! throws if no activity is available.
            adapter = MyMessagesRecyclerViewAdapter(lifecycleActivity!!, MessageDummy.ITEMS)

            addItemDecoration(DividerItemDecoration(lifecycleActivity, DividerItemDecoration.VERTICAL))
        }

        // The listener is attached to the NestedScrollView, not the RecyclerView, because the
        // outer view does the scrolling; it is given the same button that gets the click listener
        // below.
        root.findViewById<NestedScrollView>(R.id.message_nestedScroll).setOnScrollChangeListener(
            FabOnScrollListener(
                root.findViewById(
                    R.id.newMessage_fab
                )
            ))

        root.findViewById<SwipeRefreshLayout>(R.id.messageRefreshLayout).setOnRefreshListener(this)
        root.findViewById<SwipeRefreshLayout>(R.id.messageRefreshLayout).setColorSchemeResources(R.color.Green_20)

        var fab = root.findViewById<FloatingActionButton>(R.id.newMessage_fab)
        fab.setOnClickListener(this)

        return root
    }

    override fun onClick(v: View?) {
        // Every click vibrates first, before the view id is checked.
        GlobalUI.defaultVibrate(context!!)
        when (v!!.id) {
            R.id.newMessage_fab -> {
            }
        }
    }

    override fun canHandleBackPress(): Boolean { return false }

    override fun onFragmentBackPressed() {}

    override fun onRefresh() {
        // No data is reloaded; the refresh indicator is cleared as soon as this callback runs.
        root.findViewById<SwipeRefreshLayout>(R.id.messageRefreshLayout).isRefreshing = false
    }

    override fun getFragment(): Fragment {
        return this
    }

    companion object {

        /**
         * Takes no arguments and sets none, so it gives the same result as calling the constructor
         * directly.
         */
        fun newInstance() : MessagesFragment {
            return MessagesFragment()
        }
    }
}
