/*
 * Shows a fingerprint info screen whose only wiring is a close button that vibrates and then goes
 * back; init runs from onPostCreate, after onCreate has inflated the layout that its view
 * references need.
 */
package com.evvonia.nativeandroid.misc_activities

import android.os.Bundle

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_fingerprint_info.*

class FingerprintInfoActivity : EvvoniaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fingerprint_info)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init(){
        close_imageButton.setOnClickListener {
            GlobalUI.defaultVibrate(this)
            onBackPressed()
        }
    }
}
