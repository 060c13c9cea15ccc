/*
 * Hosts a two-page horizontal pager that the user closes by swiping back onto its first page. init
 * reads the intent extras into the adapter, opens on page 1 and adds a scroll listener that
 * finishes the activity once page 0 is fully shown. Back presses go first to the optional handler
 * in backPressInterface. Otherwise back presses, like overrideClose, scroll to page 0 or finish
 * with a custom transition.
 */
package com.evvonia.nativeandroid.misc_activities

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.misc_fragments.BlankFragment
import com.evvonia.nativeandroid.views.EvvoniaActivity

class SwipeLeftRightActivity: EvvoniaActivity() {
    /**
     * Optional fragment handler; while it is null, or reports it cannot handle the press, back
     * presses fall through to the pager logic.
     */
    var backPressInterface: OnFragmentInteraction? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lr_swipable)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // Light status bar icons, with content laid out under the status bar using stable insets.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        val pageType = intent.getStringExtra(ENTRY_TYPE)

        findViewById<ViewPager>(R.id.view_pager).adapter = SwipeAdapter(supportFragmentManager, intent.getIntExtra(ENTRY_ID,0), pageType, intent.getStringExtra(ENTRY_REF))
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
               // Swiping fully onto the first page closes the activity
               if (position == 0  && positionOffsetPixels == 0) {
                   finish()
               }
            }
        })
        // Starting on page 1 leaves page 0 as the page a swipe back reaches to close the activity.
        findViewById<ViewPager>(R.id.view_pager).currentItem = 1

    }

    inner class SwipeAdapter(fragmentManager: FragmentManager, private var entryID: Int, private var entryTAG: String?, private var entryRef: String?): FragmentPagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter calls getItem only when it holds no fragment for that position,
            // so each page is created once per manager.
            return if (position == 1) BlankFragment() else BlankFragment()
        }

        override fun getCount(): Int {
            return 2
        }

    }
    override fun onBackPressed() {
        // Copied to a local so Kotlin can smart-cast the mutable property to non-null before the
        // two calls.
        val backPressInterface = backPressInterface
        if (backPressInterface != null && backPressInterface.canHandleBackPress()) {
            backPressInterface.onFragmentBackPressed()
            return
        }
        // Away from page 0, an animated scroll there lets the page listener finish the activity
        // once the offset reaches zero; on page 0 it finishes directly.
        if (findViewById<ViewPager>(R.id.view_pager).currentItem != 0) {
            findViewById<ViewPager>(R.id.view_pager).setCurrentItem(0, true)
        } else {
            finish()
            overridePendingTransition(R.animator.refresh_enter, R.animator.refresh_exit)
        }
    }

    companion object {
        const val ENTRY_ID = "ENTRY_ID"
        const val ENTRY_TYPE = "ENTRY_TYPE"
        const val ENTRY_REF = "ENTRY_REF"
        const val LIST_POSITION = "LIST_POSITION"
    }

    /**
     * Same close path as the back-press fallback, but it never consults backPressInterface.
     */
    fun  overrideClose() {
        if (findViewById<ViewPager>(R.id.view_pager).currentItem != 0) {
            findViewById<ViewPager>(R.id.view_pager).setCurrentItem(0, true)
        } else {
            finish()
            overridePendingTransition(R.animator.refresh_enter, R.animator.refresh_exit)
        }
    }

}
