package com.evvonia.nativeandroid.app_barcode

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The [androidx.fragment.app.FragmentPagerAdapter] that will provide
 * fragments for each of the sections. We use a
 * [androidx.fragment.app.FragmentPagerAdapter] derivative, which will keep every
 * loaded fragment in memory. If this becomes too memory intensive, it may be best
 * to switch to a [androidx.fragment.app.FragmentStatePagerAdapter].
 */
class BarcodeFragmentAdapter(fm: FragmentManager, private val barcodeCameraFragment: BarcodeCameraFragment, private val barcodeDisplayFragment: BarcodeDisplayFragment): FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Returns the instances the caller created, so the parent can call them directly. Position 0
     * is the camera; any other position is the display. Only the shown page is resumed, so the
     * camera stops while the display is shown.
     */
    override fun getItem(position: Int): Fragment { // getItem is called to instantiate the fragment for the given page.
        return if (position == 0) barcodeCameraFragment else barcodeDisplayFragment
    }

    override fun getCount(): Int {
        // Show 2 total pages.
        return 2
    }
}
