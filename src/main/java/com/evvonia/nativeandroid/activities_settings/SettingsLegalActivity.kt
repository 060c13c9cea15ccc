/*
 * Shows the legal menu, where the privacy item opens the legal screen with the "PRIVACY_KEY" case.
 * The only other registered view is the close button, which falls to the else branch and goes
 * back. onBackPressed is overridden so both that button and the system back key play the
 * left-to-right exit animation.
 */
package com.evvonia.nativeandroid.activities_settings

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.misc_activities.LegalActivity
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_settings_legal.*

class SettingsLegalActivity : EvvoniaActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_legal)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        init()
    }

    private fun init() {
        close_imageButton.setOnClickListener(this)
        privacy_textView.setOnClickListener(this)
    }

    //--------------
    // ON CLICK
    //--------------

    override fun onClick(view: View) {
        GlobalUI.defaultVibrate(this)
        // Every id other than privacy goes back, so any new clickable view registered in init
        // would also close the screen unless it gets its own branch.
        when (view.id) {
            R.id.privacy_textView -> startActivity(Intent(this, LegalActivity::class.java).apply { putExtra("INTENT_CASE", "PRIVACY_KEY") })
            else -> onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed so the exit animation applies to the screen that is
        // closing.
        overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
    }
}
