/*
 * Lets a host expose its Fragment and take over back presses.
 */
package com.evvonia.nativeandroid.helpers

import androidx.fragment.app.Fragment

interface OnFragmentInteraction {
    fun getFragment(): Fragment?
    fun canHandleBackPress() : Boolean
    fun onFragmentBackPressed()
}
