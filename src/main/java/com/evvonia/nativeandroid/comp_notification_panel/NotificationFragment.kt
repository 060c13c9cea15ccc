/*
 * Hosts the notification list screen. onCreateView builds an empty list, hands it to
 * MyNotificationRecyclerViewAdapter, and shows an empty-state layout while the list is empty. A
 * pull-to-refresh calls onRefresh, which appends three generated notifications to that same list,
 * updates the empty-state visibility, notifies the adapter and stops the spinner. onCreate
 * registers the fragment with LandingPageActivity under the key "NOTIFICATION".
 */
package com.evvonia.nativeandroid.comp_notification_panel

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.models.EvvoniaNotification
import com.evvonia.nativeandroid.utils.lifecycleActivity

/**
 * A fragment representing a list of Items.
 */
class NotificationFragment : Fragment(), OnFragmentInteraction,
    SwipeRefreshLayout.OnRefreshListener {

    private lateinit var root: View
    /**
     * The adapter holds this same list instance, so appending here and then notifying the adapter
     * is how new rows appear.
     */
    private lateinit var notifications: ArrayList<EvvoniaNotification>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (lifecycleActivity as LandingPageActivity).setOnFragmentBackPressedInterface(this, "NOTIFICATION")


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A fresh list is made on every view creation, so items added by earlier refreshes are not
        // carried over when the view is rebuilt.
        notifications = ArrayList()
        root = inflater.inflate(R.layout.fragment_notification_list, container, false)

        root.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)

        root.findViewById<RecyclerView>(R.id.list).isNestedScrollingEnabled = false

        root.findViewById<RecyclerView>(R.id.list).adapter = MyNotificationRecyclerViewAdapter(
            lifecycleActivity!!,
            notifications
        )

        root.findViewById<RecyclerView>(R.id.list).addItemDecoration(
            DividerItemDecoration(
                lifecycleActivity,
                DividerItemDecoration.VERTICAL
            )
        )

        root.findViewById<SwipeRefreshLayout>(R.id.notificationRefreshLayout).setOnRefreshListener(this)

        root.findViewById<SwipeRefreshLayout>(R.id.notificationRefreshLayout).setColorSchemeResources(
            R.color.Green_20
        )

        val emptyStateView = root.findViewById<LinearLayout>(R.id.notification_empty_state)
        // The list was just created and nothing has been added yet, so on first display this
        // always shows the empty state.
        emptyStateView.visibility = if (notifications.isNotEmpty()) View.INVISIBLE else View.VISIBLE


        return root
    }


    // Fills the list with sample notifications.
    private fun getNotifications() {
        // The range 0..2 is inclusive, so each refresh appends three identical items and never
        // clears the list; two pulls give six rows.
        for (x in 0..2) {
            notifications.add(

                EvvoniaNotification(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        // On API 24 (N) and later, the HTML-mode overload is used and the
                        // description colour comes from the Gray_40 resource via Context.getColor.
                        // Older versions use the single-argument fromHtml with bold markup only.
                        Html.fromHtml(
                            "<font color='#000000'><b margin-right='2em'><i>Reassigned: 106</i></b></font>&nbsp;&nbsp;" + "<font color='${context!!.getColor(
                                R.color.Gray_40
                            )}'>Leroy Jenkins upset about his Baileys in the boot.</font>"
                            ,
                            Html.FROM_HTML_MODE_COMPACT
                        )
                    } else {
                        Html.fromHtml(
                            (
                                    "<b>" + "Reassigned:" + ' ' +
                                            "106" + "</b> " +
                                            "Leroy Jenkins upset about his Baileys in the boot.")
                        )
                    }, "Lakeside Inn  |  Just now"

                )
            )
        }

        val emptyStateView = root.findViewById<LinearLayout>(R.id.notification_empty_state)
        emptyStateView.visibility = if (notifications.isNotEmpty()) View.INVISIBLE else View.VISIBLE
        // A full data-set refresh is enough here because the adapter reads the mutated list
        // directly.
        root.findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()


    }

    override fun getFragment(): Fragment = this

    override fun canHandleBackPress(): Boolean = false

    override fun onFragmentBackPressed() {

    }

    override fun onRefresh() {
        getNotifications()
        // Loading is synchronous, so the spinner is cleared right after the items are added.
        root.findViewById<SwipeRefreshLayout>(R.id.notificationRefreshLayout).isRefreshing = false
    }

    companion object {
        fun newInstance(): NotificationFragment {
            return NotificationFragment()
        }
    }
}
