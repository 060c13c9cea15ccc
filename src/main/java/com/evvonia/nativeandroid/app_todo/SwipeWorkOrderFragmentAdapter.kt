/*
 * Supplies the work order pager's pages: position 1 gives the selection fragment and every other
 * position gives the single location fragment. The page count is held in fragmentCount, which
 * starts at 1 and is raised by the activity.
 */
package com.evvonia.nativeandroid.app_todo

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class SwipeWorkOrderFragmentAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    private var taskSelectionFragment: TaskSelectionFragment? = null
    private val taskLocationFragment = TaskLocationFragment.newInstance()

    var fragmentCount = 1

    fun setTaskSelectionFragment(type: String?){
        // A null type throws here, and each call replaces any earlier selection fragment.
        taskSelectionFragment = TaskSelectionFragment.newInstance(type!!)
    }

    override fun getItem(position: Int): Fragment {
        return if (position == 1) {
            taskSelectionFragment!!
        } else {
            taskLocationFragment
        }
    }

    override fun getCount(): Int {
        return fragmentCount
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager recreate pages on each notifyDataSetChanged, so a newly
        // set selection fragment replaces the old one on screen.
        return POSITION_NONE
    }
}
