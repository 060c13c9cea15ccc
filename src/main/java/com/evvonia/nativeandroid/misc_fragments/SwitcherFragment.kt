/*
 * Shows one child screen at a time, picked by the selected app id in preferences. A few ids get a
 * native list screen when the dev flag is on, and every other case gets the web view. changeApp is
 * the single entry point: it finds the child by tag, reloads it if it is visible, or builds a new
 * one, then commits it to the child back stack and records the id in appStack. The landing
 * activity routes back presses here after onCreate registers this fragment. A back press first
 * collapses the bottom sheet, and otherwise pops one screen and writes the previous id back to
 * preferences. The landing activity and bottom sheet behavior live in companion fields shared by
 * every instance.
 */
package com.evvonia.nativeandroid.misc_fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.app_calendar.CalendarListMainFragment
import com.evvonia.nativeandroid.app_desk_logs.LogListMainFragment
import com.evvonia.nativeandroid.app_directory.DirectoryListMainFragment
import com.evvonia.nativeandroid.app_news.NewsListFragment
import com.evvonia.nativeandroid.app_webview.MyWebViewFragment
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.utils.myPrefs
import java.util.ArrayDeque

class SwitcherFragment: Fragment(), OnFragmentInteraction
{
    // Selected app ids in the order changeApp committed them, kept in step with the child back
    // stack so a pop can restore the id of the screen it reveals.
    private lateinit var appStack: ArrayDeque<Int>
    private var evvoniaGreen = 0
    private var appInstance: AppInstance? = null

    // Resolved once in onCreate from the same colour resource used for evvoniaGreen.
    var switcherStatusBarColor: Int = 0

    companion object
    {
        @SuppressLint("StaticFieldLeak")
        private var landingPage: LandingPageActivity? = null

        private var bottomSheetBehavior : BottomSheetBehavior<*>? = null

        fun newInstance(): SwitcherFragment
        {
            return SwitcherFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        appInstance = requireActivity().application as AppInstance

        landingPage = lifecycleActivity as LandingPageActivity
        // Registers this fragment with the landing activity under the "HOME" key, which is how
        // canHandleBackPress and onFragmentBackPressed get called.
        landingPage!!.setOnFragmentBackPressedInterface(this, "HOME")


        switcherStatusBarColor = ContextCompat.getColor(requireContext(), R.color.Green_20)

        appStack = ArrayDeque()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_switcher, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        evvoniaGreen = ContextCompat.getColor(requireContext(), R.color.Green_20)

        // Builds the first screen for the stored selection, with no external URL.
        changeApp(null)
    }


    override fun onResume()
    {
        super.onResume()

        // Coming back to the screen always shows the sheet collapsed.
        if (bottomSheetBehavior != null && bottomSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED)
        {
            bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // File chooser and quick action results belong to the web view child, which is found by
        // its tag; if no such child exists the result is dropped.
        if (requestCode == IntentKeys.WEB_VIEW_INPUT_FILE_REQUEST_CODE || requestCode == IntentKeys.QUICK_ACTION_VIEW_REQUEST_CODE)
        {
            val frag = childFragmentManager.findFragmentByTag("WEB_VIEW_FRAGMENT")

            frag?.onActivityResult(requestCode, resultCode, data)
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun changeApp(extUrl: String?)
    {
        // The child fragment manager is unusable while detached, so calls that arrive then do
        // nothing.
        if (!isAdded)
            return

        val appSelected: Int = myPrefs.userSelectedApp

        // Stays the web view tag for any id not listed below, and for listed ids while the dev
        // flag is off; for example, id 37 with the flag off still yields "WEB_VIEW_FRAGMENT".
        var fragTag = "WEB_VIEW_FRAGMENT"

        // Native screens are only used when dev features are enabled; everything else runs in the web view
        when (appSelected)
        {
            25 ->
            {
                if (myPrefs.devFutureEnabled)
                {
                    fragTag = "NEWS_FRAGMENT"
                }
            }

            24 ->
            {
                if (myPrefs.devFutureEnabled)
                {
                    fragTag = "CALENDAR_MAIN_FRAGMENT"
                }
            }

            37 ->
            {
                if (myPrefs.devFutureEnabled)
                {
                    fragTag = "DESK_LOGS_MAIN_FRAGMENT"
                }
            }

            26 ->
            {
                if (myPrefs.devFutureEnabled)
                {
                    fragTag = "DIRECTORY_LIST_MAIN_FRAGMENT"
                }
            }
        }

        // The app view is only logged when a session exists.
        val currentSession = appInstance?.session
        if (currentSession != null)
        {
            val appName = GlobalFunctions.getLogName(appSelected)
            LOGGER.fabricSetAppView(appSelected, appName, currentSession.jobTitleDbo.id)
        }

        var frag = childFragmentManager.findFragmentByTag(fragTag)

        // Visible means the found child is on screen and can be refreshed in place; found but
        // hidden means it is reused as is.
        var fragAlreadyAdded = false
        var fragExists = false
        if (frag != null)
        {
            fragExists = true

            if (frag.isVisible)
            {
                fragAlreadyAdded = true
            }
        }

        when (fragTag)
        {
            "WEB_VIEW_FRAGMENT" ->
            {
                // A visible web view reloads with extUrl instead of being rebuilt.
                if (fragAlreadyAdded && frag is MyWebViewFragment)
                {
                    frag.loadApp(extUrl)
                }
                else if (!fragExists)
                {
                    frag = MyWebViewFragment.newInstance(appSelected, extUrl, true)
                }
            }

            "NEWS_FRAGMENT" ->
            {
                if (fragAlreadyAdded && frag is NewsListFragment)
                {
                    frag.onRefresh()

                }
                else if (!fragExists)
                {
                    frag = NewsListFragment.newInstance()
                }
            }

            "CALENDAR_MAIN_FRAGMENT" ->
            {
                // Calendar and directory screens have no in-place refresh; an existing instance is
                // reused untouched.
                if (!fragExists)
                {
                    frag = CalendarListMainFragment.newInstance()
                }
            }

            "DESK_LOGS_MAIN_FRAGMENT" ->
            {
                if (fragAlreadyAdded && frag is LogListMainFragment)
                {
                    frag.onRefresh(0)
                }
                else if (!fragExists)
                {
                    frag = LogListMainFragment.newInstance()
                }
            }

            "DIRECTORY_LIST_MAIN_FRAGMENT" ->
            {
                if (!fragExists)
                {
                    frag = DirectoryListMainFragment.newInstance()
                }
            }
        }

        // Runs whenever a child was found or created, including a reused visible one. Each call
        // therefore adds one back stack entry and one appStack id; for example, two calls with id
        // 25 leave two entries.
        if (frag != null)
        {
            appStack.addLast(appSelected)

            // The tag makes the child findable by the next changeApp, and addToBackStack lets a
            // back press pop it. commitAllowingStateLoss lets the commit go through even after
            // state has been saved.
            childFragmentManager
                .beginTransaction()
                .addToBackStack(fragTag)
                .replace(R.id.landing_page_fragment_container, frag, fragTag)
                .commitAllowingStateLoss()
        }
    }

    val isBottomSheetOpen: Boolean
        get()
        {
            // A missing behavior counts as closed.
            return bottomSheetBehavior != null && bottomSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED
        }

    fun closeBottomSheet()
    {
        // Callers reach this only after isBottomSheetOpen returned true, so the behavior is
        // non-null there.
        bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun canHandleBackPress(): Boolean
    {
        // Requiring more than one entry leaves the first screen in place, so the activity handles
        // back once only that screen is left.
        return if (!isAdded) false else childFragmentManager.backStackEntryCount > 1 || isBottomSheetOpen
    }

    override fun onFragmentBackPressed()
    {
        if (!isAdded)
            return

        if (!isBottomSheetOpen)
        {
            // Drops the current id before popping. For example, appStack [24, 25] becomes [24],
            // and userSelectedApp is set back to 24 so the next changeApp rebuilds the revealed
            // screen.
            if (appStack.isNotEmpty())
            {
                appStack.removeLast()
            }
            childFragmentManager.popBackStack()
            if (appStack.isNotEmpty())
            {
                myPrefs.userSelectedApp = appStack.last
            }
        }
        else
        {
            closeBottomSheet()
        }

    }

    override fun getFragment(): Fragment
    {
        // Lets the landing activity treat this handler as a Fragment.
        return this
    }
}
