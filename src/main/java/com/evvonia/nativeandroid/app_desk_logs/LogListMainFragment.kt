/*
 * Hosts a tab strip over a view pager of nested log list fragments, with two pages, or three when
 * the session is a management session. The adapter records each page fragment as the pager creates
 * it, so page selection, refresh and back press can reach the live nested fragment. On each page
 * selection, the nested list is initialised and its back-press handler becomes the one this
 * fragment consults. The floating button opens the new-log screen with request code 301, and an OK
 * result switches to and refreshes page 0 or 1. Back presses go first to the nested page, then
 * step the pager back one page.
 */
package com.evvonia.nativeandroid.app_desk_logs

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.views.CustomTabLayout

class LogListMainFragment : Fragment(), OnFragmentInteraction {

    var landingPageActivity: LandingPageActivity? = null
    private var logListAdapter: MyLogListAdapter? = null
    private var nestedBackPressInterface: OnFragmentInteraction? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_view_pager_indicator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if the host is not a LandingPageActivity; isManager falls back to false
        // when any link in the chain is null, which gives two pages.
        landingPageActivity = lifecycleActivity as LandingPageActivity
        val isManager = landingPageActivity?.appInstance?.session?.isManagement ?: false
        logListAdapter = MyLogListAdapter(childFragmentManager, isManager)

        view.findViewById<FloatingActionButton>(R.id.action_fab).setOnClickListener {
            GlobalUI.defaultVibrate(view.context)
            // Started through the activity, so the result goes to the activity's onActivityResult
            // rather than straight to this fragment's.
            lifecycleActivity?.startActivityForResult(Intent(view.context, NewLogsActivity::class.java), 301)
        }

        view.findViewById<TextView>(R.id.toolbarText_textView).text = view.context.getString(R.string.APPLICATION_Logs)
        view.findViewById<CustomTabLayout>(R.id.tabLayout).setupWithViewPager(view.findViewById(R.id.viewPager), true)
        view.findViewById<CustomTabLayout>(R.id.tabLayout).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab ?: return
                // Reaches into the tab strip, the TabLayout's first child, by tab position, and
                // expects each tab view to be a LinearLayout whose second child is the title
                // TextView; any other tab layout throws ClassCastException here.
                val root = view.findViewById<CustomTabLayout>(R.id.tabLayout).getChildAt(0) as ViewGroup
                val tabView = root.getChildAt(tab.position) as LinearLayout
                val tabTextView = tabView.getChildAt(1) as TextView
                tabTextView.setTypeface(GlobalUI.getLato(view.context), Typeface.NORMAL)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab ?: return
                val root = view.findViewById<CustomTabLayout>(R.id.tabLayout).getChildAt(0) as ViewGroup
                val tabView = root.getChildAt(tab.position) as LinearLayout
                val tabTextView = tabView.getChildAt(1) as TextView
                tabTextView.setTypeface(GlobalUI.getLato(view.context), Typeface.BOLD)
            }
        })


        // The count matches getCount in the adapter: 3 pages for managers, otherwise 2.
        view.findViewById<CustomTabLayout>(R.id.tabLayout).initTabMinWidth(maxCount = if (isManager) 3 else 2)

        val pager = view.findViewById<ViewPager>(R.id.viewPager)
        pager.adapter = logListAdapter
        // With at most three pages, a limit of 3 means no page is destroyed once created, so
        // registered fragments stay available for refresh and back handling.
        pager.offscreenPageLimit = 3
        val pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                (logListAdapter!!.getRegisteredFragment(position) as? LogListNestedFragment)?.also {
                    it.initList()
                    nestedBackPressInterface =  it.getBackPressInterface()
                }
                view.findViewById<FloatingActionButton>(R.id.action_fab)?.show()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }
        pager.addOnPageChangeListener(pageChangeListener)

        pager.currentItem = 0
        // The pager reports no change for the page it starts on, so that page is reported once the
        // pager has added its pages.
        pager.post { pageChangeListener.onPageSelected(pager.currentItem) }
    }

    override fun onStart() {
        super.onStart()
        // Registered on every start under the "NESTED" key, so the landing activity routes back
        // presses here.
        landingPageActivity?.setOnFragmentBackPressedInterface(this, "NESTED")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 301) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result without an intent throws here. A missing CURRENT extra defaults to
                // true and selects page 0; false selects page 1.
                onRefresh(if (data!!.getBooleanExtra(CURRENT, true)) 0 else 1)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }

    fun onRefresh(page: Int) {
        // Skipped once the fragment is detached, when neither the view nor the child fragments can
        // be used.
        if (!isAdded) return

        view?.findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(page)

        // If the page has not been created yet, the pager only moves and nothing is refreshed.
        val nestedFragment = logListAdapter?.getRegisteredFragment(page) as? LogListNestedFragment
        nestedFragment?.onRefresh()
    }

    override fun canHandleBackPress(): Boolean {
        // This stays false until a page selection has set the nested handler. Otherwise it is true
        // when the nested page can go back or the pager is past page 0; for example, on page 2
        // with a nested page that cannot go back, it returns true and the back press moves to page
        // 1.
        return isAdded && view != null && (nestedBackPressInterface?.let {
            it.canHandleBackPress() || view!!.findViewById<ViewPager>(R.id.viewPager).currentItem > 0
        } ?: false)
    }

    override fun onFragmentBackPressed() {
        val pager = view!!.findViewById<ViewPager>(R.id.viewPager)
        val currentFragmentPosition = pager.currentItem
        // This relies on canHandleBackPress having returned true first, which guarantees the
        // nested handler is set.
        if (nestedBackPressInterface!!.canHandleBackPress()) {
            nestedBackPressInterface!!.onFragmentBackPressed();

        } else if (currentFragmentPosition > 0) {
            view!!.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(currentFragmentPosition - 1)
        }
        // The toolbar is expanded after every back press, whichever branch ran.
        view!!.findViewById<AppBarLayout>(R.id.customToolbar_View).setExpanded(true, true)
    }

    /**
     * registeredFragments maps position to the live page fragment; it is filled in instantiateItem
     * and cleared in destroyItem.
     */
    inner class MyLogListAdapter internal constructor(fm: FragmentManager, private var isManagement: Boolean) : FragmentPagerAdapter(fm) {
        private val registeredFragments = SparseArray<Fragment>()

        override fun getItem(postion: Int): Fragment {
            // The position is handed to the nested fragment; by the titles, 0 is current, 1 is
            // upcoming and 2 is deleted.
            return LogListNestedFragment.newInstance(postion)
        }

        override fun getCount(): Int {
            return if (!isManagement) 2 else 3
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                // Every position past 1 gets the deleted title.
                0 -> getString(R.string.HC_CURRENT)   //current
                1 -> getString(R.string.HC_UPCOMING) //upcoming
                else -> getString(R.string.HC_DELETED)  //deleted
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The base adapter can return a fragment the child manager already holds, for example
            // after a restore, so the map records that instance rather than a new getItem result.
            val fragment = super.instantiateItem(container, position) as Fragment
            registeredFragments.put(position, fragment)
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            registeredFragments.remove(position)
            super.destroyItem(container, position, `object`)
        }

        fun getRegisteredFragment(position: Int): Fragment? {
            return registeredFragments.get(position)
        }
    }

    override fun getFragment(): Fragment {
        return this
    }

    companion object {
        const val TAG = "DESK_LOGS_MAIN_FRAGMENT"
        const val CURRENT = "CURRENT"
        const val PAGINATION_LIMIT = 30
        const val LOG_SUCCESS_DEFAULT_PAGE = "LOG_SUCCESS_DEFAULT_PAGE"

        @JvmStatic
        fun newInstance(): LogListMainFragment {
            return LogListMainFragment()
        }
    }


}
