/*
 * Shows the directory as a three-page tab pager and routes back presses into its pages.
 * onViewCreated builds the page adapter on the child fragment manager, links the tabs to the pager
 * and bolds the selected tab's label. Each page selection asks the live nested page to load its
 * list and stores that page's back-press handler. canHandleBackPress and onFragmentBackPressed ask
 * that stored handler first and otherwise step the pager back one page. The adapter records every
 * instantiated page in a sparse array so the page listener can reach the live fragment.
 */
package com.evvonia.nativeandroid.app_directory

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
import com.google.android.material.tabs.TabLayout
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.lifecycleActivity
import kotlinx.android.synthetic.main.fragment_view_pager_indicator.view.*

class DirectoryListMainFragment : Fragment(), OnFragmentInteraction
{
    companion object
    {
        const val TAG = "DIRECTORY_LIST_MAIN_FRAGMENT"

        fun newInstance() : DirectoryListMainFragment
        {
            return DirectoryListMainFragment()
        }
    }

    // Created in onViewCreated, so it is null before the view exists.
    private var directoryAdapter: MyDirectoryListAdapter? = null

    // Set only in onPageSelected; until a page has been selected, canHandleBackPress returns
    // false.
    private var nestedBackPressInterface: OnFragmentInteraction? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_view_pager_indicator, container, false)
    }

    var landingPageActivity: LandingPageActivity? = null

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be a LandingPageActivity; any other host, or none, makes this cast throw.
        landingPageActivity = lifecycleActivity as LandingPageActivity

        // Uses childFragmentManager so the pages belong to this fragment rather than to the
        // activity.
        directoryAdapter = MyDirectoryListAdapter(childFragmentManager)

        view.action_fab.hide()

        view.toolbarText_textView.text = getString(R.string.APPLICATION_Directory)

        // The true flag makes the tabs rebuild from the adapter's page titles when the adapter is
        // assigned further down.
        view.tabLayout.setupWithViewPager(view.viewPager, true)

        view.tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener
        {
            override fun onTabReselected(tab: TabLayout.Tab?)
            {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?)
            {
                tab?.let()
                {
                    // Walks TabLayout's own view tree: its first child is the tab strip, the
                    // strip's child at the tab position is the tab view, and that view's second
                    // child is the label. A change in that layout breaks these casts.
                    val tabStrip = view.tabLayout.getChildAt(0)
                    val tabView = (tabStrip as ViewGroup).getChildAt(it.position)
                    val tabLinearLayout = (tabView as LinearLayout)
                    val textView = tabLinearLayout.getChildAt(1) as TextView
                    textView.setTypeface(GlobalUI.getLato(view.context!!), Typeface.NORMAL)
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?)
            {
                tab?.let()
                {
                    val tabStrip = view.tabLayout.getChildAt(0)
                    val tabView = (tabStrip as ViewGroup).getChildAt(it.position)
                    val tabLinearLayout = (tabView as LinearLayout)
                    val textView = tabLinearLayout.getChildAt(1) as TextView
                    textView.setTypeface(GlobalUI.getLato(view.context!!), Typeface.BOLD)
                }
            }
        })

        view.tabLayout.initTabMinWidth(3)



        view.viewPager.adapter = directoryAdapter
        // A limit of 3 covers the largest distance between pages, which is 2, so no page is ever
        // destroyed while the pager lives.
        view.viewPager.offscreenPageLimit = 3




        val pageChangeListener = object: ViewPager.OnPageChangeListener
        {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The safe cast yields null for a position that has no instantiated page yet, and then
            // nothing is loaded.
            override fun onPageSelected(position: Int)
            {
                (directoryAdapter!!.getRegisteredFragment(position) as? DirectoryListNestedFragment)?.let()
                {
                    it.initList()
                    nestedBackPressInterface = it.getBackPressInterface()
                }
            }
        }
        view.viewPager.addOnPageChangeListener(pageChangeListener)

        view.viewPager.currentItem = 0
        // The pager reports no change for the page it starts on, so that page is reported once the
        // pager has added its pages.
        view.viewPager.post { pageChangeListener.onPageSelected(view.viewPager.currentItem) }
    }

    override fun onStart() {
        super.onStart()
        landingPageActivity?.setOnFragmentBackPressedInterface(this, "NESTED")
    }

    // Returns true when the current page is scrolled down or the pager is past its first page. For
    // example, on page 2 with the list at the top it returns true, and onFragmentBackPressed then
    // moves to page 1.
    override fun canHandleBackPress(): Boolean {

        if(!isAdded || view == null || nestedBackPressInterface == null)
            return false

        val canHandleNestedBackPress = nestedBackPressInterface!!.canHandleBackPress()

        if(canHandleNestedBackPress){
            return true
        }else{

            if(view!!.viewPager.currentItem > 0){ //Nested BackPress cannot be handled anyways. If we have more pager items, MainFragment should be able to handle it
                return true
            }
        }

        return false
    }

    // Expects canHandleBackPress to have returned true first, since view and the stored handler
    // are dereferenced with !!.
    override fun onFragmentBackPressed() {

        val pagerCurrentItem = view!!.viewPager.currentItem

        if(nestedBackPressInterface!!.canHandleBackPress()){

            //Pass on Backpress
            nestedBackPressInterface!!.onFragmentBackPressed()

        }else{

            //Scroll to previous pager index
            if(pagerCurrentItem > 0)
                view!!.viewPager.currentItem = pagerCurrentItem - 1
        }

        // Expands the app bar
        view!!.customToolbar_View.setExpanded(true, true)
    }

    override fun getFragment(): Fragment {
        return this
    }

    //Adapter for ViewPager
    inner class MyDirectoryListAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Maps each position to its live fragment; filled in instantiateItem and emptied in
         * destroyItem.
         */
        private val registeredFragments = SparseArray<Fragment> ()

        override fun getItem(postion: Int): Fragment {

            // FragmentPagerAdapter calls this only when no fragment exists for the position; the
            // position becomes the page's argument.
            return DirectoryListNestedFragment.newInstance(postion)
        }

        override fun getCount(): Int { return 3 }

        override fun getPageTitle(position: Int): CharSequence? {

            // Position 2, and any other value, falls to the vendors title.
            return when (position) {
                0 -> getString(R.string.HC_EMPLOYEES)
                1 -> getString(R.string.HC_PROPERTIES)
                else -> {
                    getString(R.string.HC_VENDORS)
                }
            }
        }


        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            // The base class returns either a fragment the manager already holds or a new one from
            // getItem, so fragments recreated by the manager are registered too.
            val fragment = super.instantiateItem(container, position) as Fragment
            registeredFragments.put(position, fragment)

            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            registeredFragments.remove(position)
            super.destroyItem(container, position, obj)
        }

        fun getRegisteredFragment(position: Int): Fragment? {
            // Returns null for a position that is not instantiated.
            return registeredFragments[position]
        }

    }
}
