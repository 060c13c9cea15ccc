/*
 * Shows one fragment under a collapsing app bar stretched to the full screen height, and closes
 * when that bar is dragged or animated back open. init sizes the toolbar from the display metrics
 * and picks the fragment from the PAGE_TYPE extra. It also registers an offset listener that
 * finishes the activity once the bar is within 20 pixels of fully expanded. Back presses go first
 * to a handler registered through setOnFragmentBackPressedInterface; otherwise they expand the
 * bar, which triggers that listener.
 */
package com.evvonia.nativeandroid.misc_activities

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.misc_fragments.AppsFragment
import com.evvonia.nativeandroid.misc_fragments.BlankFragment
import com.evvonia.nativeandroid.views.EvvoniaActivity

class SwipeUpDownActivity: EvvoniaActivity() {

    private var expanded = false
    /**
     * The handler of this instance's fragment; it stays set until replaced.
     */
    private var onNestedFragmentInterface: OnFragmentInteraction? = null
    companion object {
        const val PAGE_TYPE = "PAGE_TYPE"
        const val APP_SWITCHER = "APP_SWITCHER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ud_swipeable)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        val layout = findViewById<CollapsingToolbarLayout>(R.id.blankScreen_toolbar)
        val layoutParams: ViewGroup.LayoutParams = findViewById<CollapsingToolbarLayout>(R.id.blankScreen_toolbar).layoutParams
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Display height in pixels, so a reported height of 1920 makes the collapsing toolbar 1920
        // px tall and cover the screen.
        layoutParams.height = metrics.heightPixels

        layout.layoutParams = layoutParams
        // Close once the app bar is dragged back to (almost) fully expanded
        findViewById<AppBarLayout>(R.id.customToolbar_View).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, i ->
            if (i > -20) {
               // The offset is 0 when fully expanded and negative while collapsed, so -10 closes
               // the activity and -300 does not.
               expanded = true
               finish()
                overridePendingTransition(R.animator.refresh_enter, R.animator.refresh_exit)
            }
        })

        // A missing or unknown PAGE_TYPE, including null, yields a BlankFragment.
        val fragment = when (intent.getStringExtra(PAGE_TYPE)) {
            APP_SWITCHER -> {
                AppsFragment()
            }
            else -> BlankFragment()
        }

        // commitAllowingStateLoss does not throw if the state is already saved, but the
        // transaction may then be lost on restore.
        supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.fragment_holder, fragment).commitAllowingStateLoss()

    }


    override fun onBackPressed() {
        val nestedInterface = onNestedFragmentInterface
        if (nestedInterface != null && nestedInterface.canHandleBackPress()) {
            onNestedFragmentInterface?.onFragmentBackPressed()
            return
        }
        // Animated expansion moves the offset toward 0, so the listener registered in init
        // finishes the activity.
        findViewById<AppBarLayout>(R.id.customToolbar_View).setExpanded(true, true)
    }

    fun setOnFragmentBackPressedInterface(fragmentInterface: OnFragmentInteraction) {
        onNestedFragmentInterface = fragmentInterface
    }
}
