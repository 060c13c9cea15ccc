/*
 * Gives a pager exactly one page, a SwitcherFragment. The fragment is cached in a field so callers
 * can reach the live page through myFragmentSwitcher.
 */
package com.evvonia.nativeandroid.helpers

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.evvonia.nativeandroid.misc_fragments.SwitcherFragment

class LandingPageFragmentAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {

    private var switcherFragment: SwitcherFragment? = null

    /**
     * The fragment is created lazily on first access and then reused, so getItem and outside
     * callers share one instance.
     */
    val myFragmentSwitcher: SwitcherFragment get() {
        if(switcherFragment == null) {
            switcherFragment = SwitcherFragment.newInstance()
        }

        return switcherFragment!!
    }

    override fun getItem(position: Int): Fragment {
        return myFragmentSwitcher
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val obj = super.instantiateItem(container, position)
        // FragmentPagerAdapter can hand back a fragment restored by the FragmentManager without
        // calling getItem. The cache is replaced so it points at the instance actually shown.
        switcherFragment = obj as SwitcherFragment

        return obj
    }

    override fun getCount(): Int {
        return 1
    }
}
