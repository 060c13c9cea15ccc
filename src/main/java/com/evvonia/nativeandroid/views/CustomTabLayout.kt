package com.evvonia.nativeandroid.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout

/**
 * A TabLayout whose tabs share the screen width: after initTabMinWidth(n), each tab is at least
 * 1/n of the screen wide, including tabs added later by setupWithViewPager.
 */
class CustomTabLayout : TabLayout {

    private var tabMinWidth = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun initTabMinWidth(maxCount: Int) {
        if (maxCount <= 0) return
        // For example, a 1080 px wide screen and 3 tabs give each tab at least 360 px.
        tabMinWidth = resources.displayMetrics.widthPixels / maxCount

        // The first child holds one view per tab.
        val tabStrip = getChildAt(0) as? ViewGroup ?: return
        for (i in 0 until tabStrip.childCount) {
            tabStrip.getChildAt(i).minimumWidth = tabMinWidth
        }
    }

    // Every addTab overload ends here, so tabs created from a pager adapter get the width too.
    override fun addTab(tab: TabLayout.Tab, position: Int, setSelected: Boolean) {
        super.addTab(tab, position, setSelected)
        if (tabMinWidth > 0) {
            (getChildAt(0) as? ViewGroup)?.getChildAt(position)?.minimumWidth = tabMinWidth
        }
    }
}
