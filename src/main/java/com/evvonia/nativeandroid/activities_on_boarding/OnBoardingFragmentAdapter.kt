/*
 * Supplies the pager with four onboarding pages, the last of them blank, and builds each fragment
 * from its position; any other position falls back to page 0.
 */
package com.evvonia.nativeandroid.activities_on_boarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class OnBoardingFragmentAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    override fun getCount(): Int {
        // Page 3 is the blank page whose arrival makes the activity finish.
        return 4
    }

    override fun getItem(position: Int): Fragment {
        return when(position) {
            1 -> OnBoardingFragment.newInstance(1)
            2 -> OnBoardingFragment.newInstance(2)
            3 -> OnBoardingFragment.newInstance(3)
            else -> {
                OnBoardingFragment.newInstance(0)
            }
        }
    }
}
