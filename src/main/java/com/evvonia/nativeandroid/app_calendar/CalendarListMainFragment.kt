/*
 * Hosts a pager of 120 month pages, each a CalendarListFragment, and opens on page 60, which the
 * page titles mark as the current month. A tab strip above the pager shows each page's month and
 * year. Pages load their events lazily: the page-change listener and a delayed call after startup
 * find the page fragment through the adapter's registry and call initList. An app-bar listener
 * keeps toolbarExpanded current, and the back-press methods use it and the pager position to first
 * expand the toolbar, then return to page 60.
 */
package com.evvonia.nativeandroid.app_calendar

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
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
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.lifecycleActivity
import java.util.Calendar
import java.util.TimeZone

class CalendarListMainFragment: Fragment(), OnFragmentInteraction {

    /**
     * Set in onCreateView; read by the pager adapter for the session time zone and in onStart for
     * back-press registration.
     */
    private var landingPageActivity : LandingPageActivity? = null
    /**
     * Starts true; updated by the app-bar listener and read by both back-press methods.
     */
    private var toolbarExpanded = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        landingPageActivity = lifecycleActivity as LandingPageActivity
        return inflater.inflate(R.layout.fragment_view_pager_no_indicator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.toolbarText_textView)
            .text = view.context.getString(R.string.APPLICATION_Calendar)

        // The toolbar counts as expanded while scrolled at most 75% of its range: with a range of
        // 200px the limit is 150, so an offset of -160 marks it collapsed.
        view.findViewById<AppBarLayout>(R.id.customToolbar_View)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { p0, p1 ->
                toolbarExpanded = Math.abs(p1) <= Math.round(p0.totalScrollRange * 0.75)
            })

        // The second argument makes the tabs follow later changes to the pager's adapter.
        view.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view.findViewById(R.id.view_pager), true)

        // Selected tabs get a bold Lato label and unselected ones a normal one, found by walking
        // the view tree: the TabLayout's first child, then the child at the tab's position, then
        // that view's second child.
        view.findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabUnselected(p0: TabLayout.Tab?) {
                p0 ?: return
                (view.findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as ViewGroup)
                    .getChildAt(p0.position)
                    .let { it as LinearLayout }
                    .getChildAt(1)
                    .let { it as TextView }
                    .setTypeface(GlobalUI.getLato(view.context), Typeface.NORMAL)
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                p0 ?: return
                (view.findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as ViewGroup)
                    .getChildAt(p0.position)
                    .let { it as LinearLayout }
                    .getChildAt(1)
                    .let { it as TextView }
                    .setTypeface(GlobalUI.getLato(view.context), Typeface.BOLD)
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {
            }
        })

        view.findViewById<ViewPager>(R.id.view_pager).also { pager ->
            pager.adapter = CalendarPagerAdapter(childFragmentManager)
            // Keeps three pages on each side of the current one alive, so neighbouring months'
            // fragments exist before they are selected.
            pager.offscreenPageLimit = 3
            pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(p0: Int) {
                }

                override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
                }

                // Loads the newly selected page's events; initList does nothing for a page whose
                // list is already initialized.
                override fun onPageSelected(p0: Int) {
                    (pager.adapter as CalendarPagerAdapter).getRegisteredFragment(p0)
                        ?.let { it as? CalendarListFragment }
                        ?.initList()
                }
            })
            // Page 60 is the current month because getPageTitle and newInstance both subtract 60;
            // false jumps there without animation.
            pager.setCurrentItem(60, false)

            // wait a bit to ensure that the fragment is instantiated before trying to fetch calendar fragment
            Handler().postDelayed({
                (pager.adapter as CalendarPagerAdapter).getRegisteredFragment(60)
                    ?.let { it as? CalendarListFragment }
                    ?.initList()
            }, 100)
        }
    }

    override fun onStart() {
        super.onStart()
        // Logs the screen to Firebase Analytics on each start.
        FirebaseAnalytics.getInstance(context!!).setCurrentScreen(lifecycleActivity!!, "Calendar List", "Calendar Fragment")

        // Hands this fragment to the landing activity as its back-press handler, tagged NESTED.
        landingPageActivity?.setOnFragmentBackPressedInterface(this,"NESTED")
    }

    /**
     * True when the toolbar is collapsed or the pager is away from page 60, the two cases
     * onFragmentBackPressed handles.
     */
    override fun canHandleBackPress(): Boolean {
        return if (isAdded) {
            if ((view != null && !toolbarExpanded)
                || view!!.findViewById<ViewPager>(R.id.view_pager).currentItem != 60) {
                true
            } else false
        }else false
    }

    override fun onFragmentBackPressed() {
        if (isAdded && view != null) {
            // Expanding the toolbar comes first; only with it expanded does a back press jump to
            // page 60, so two presses may be needed.
            if (!toolbarExpanded) {
                view!!.findViewById<AppBarLayout>(R.id.customToolbar_View).setExpanded(true, true)
            } else if (view!!.findViewById<ViewPager>(R.id.view_pager).currentItem != 60){
                view!!.findViewById<ViewPager>(R.id.view_pager).setCurrentItem(60, false)
            }
        }
    }

    override fun getFragment(): Fragment? = this

    /**
     * inner so getPageTitle can read the fragment's landingPageActivity.
     */
    inner class CalendarPagerAdapter(
        fm: FragmentManager
    ): FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment
            = CalendarListFragment.newInstance(position)

        /**
         * 120 pages span the 60 months before the current one, the current month and the 59 after
         * it.
         */
        override fun getCount(): Int = 120

        /**
         * Titles count from today: position 58 moves the calendar back two months, in the
         * session's property time zone when one is set and the device default otherwise.
         */
        override fun getPageTitle(position: Int): CharSequence {
            val timezoneString =
                landingPageActivity?.appInstance?.session?.selectedPropertyTimeZoneName

            val calendar = Calendar.getInstance().apply {
                timeZone = if (timezoneString.isNullOrBlank())
                    TimeZone.getDefault()
                else TimeZone.getTimeZone(timezoneString)

                add(Calendar.MONTH, position - 60)
            }

            return DateHelper.getMonthYearFromDateByTimeZoneForDisplay(calendar)
        }

        /**
         * getRegisteredFragment returns null for positions that have not been instantiated yet.
         */
        private val registeredFragments : SparseArray<Fragment> = SparseArray()
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The base class creates the fragment or finds it in the fragment manager; recording
            // it here lets the page listeners reach it.
            return (super.instantiateItem(container, position) as Fragment).also { registeredFragments.put(position, it) }
        }
        fun getRegisteredFragment(position: Int): Fragment? {
            return registeredFragments[position]
        }
    }

    companion object {
        const val TAG = "CALENDAR_MAIN_FRAGMENT"

        @JvmStatic
        fun newInstance(): CalendarListMainFragment {
            return CalendarListMainFragment()
        }
    }
}
