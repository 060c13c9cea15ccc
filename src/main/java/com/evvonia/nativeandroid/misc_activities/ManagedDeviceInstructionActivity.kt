/*
 * Shows instructions for managed devices. The back button closes the screen, and the instruction
 * button opens a guide document in ExternalWebViewActivity. The guide is chosen by the session's
 * preferred language. init runs from onPostCreate, after the layout is set, registers this
 * activity as click listener for both buttons and fills in the header text.
 */
package com.evvonia.nativeandroid.misc_activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.app_webview.ExternalWebViewActivity
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.views.EvvoniaActivity

class ManagedDeviceInstructionActivity : EvvoniaActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_device_instructions)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val mBackImageButton = findViewById<ImageButton>(R.id.back_imageButton)
        mBackImageButton.setOnClickListener(this)

        val mButton = findViewById<Button>(R.id.instruction_button)
        mButton.setOnClickListener(this)

        val mTextView = findViewById<TextView>(R.id.header_description)
        // The two strings are joined with a single space into one header line.
        mTextView.text = getString(R.string.HC_MANAGED_DEVICE_DESCRIPTION) + " " + getString(R.string.HC_FOLLOW_STEPS)
    }

    override fun onClick(v: View) {

        // Every click vibrates, including clicks whose id matches neither branch below.
        GlobalUI.defaultVibrate(this@ManagedDeviceInstructionActivity)
        when (v.id) {

            com.evvonia.R.id.back_imageButton -> onBackPressed()
            com.evvonia.R.id.instruction_button -> {

                var codeGoogle = appInstance!!.session!!.preferredLangDbo.codeGoogle
                val langId = appInstance!!.session!!.preferredLangDbo.id
                var supported = false
                // This is a linear scan over the supported ids; supported ends true if langId
                // appears at least once.
                for (s in EvvoniaConfig.SUPPORTED_TRANSLATION) {
                    if (s == langId) {
                        supported = true

                    }
                }

                // Fall back to English when the preferred language has no translated guide
                codeGoogle = if (supported) {
                    appInstance!!.session!!.preferredLangDbo.codeGoogle
                } else {
                    "en"
                }
                // The chosen language code becomes part of the guide's file name, so a code of
                // "en" selects the English guide, and the URL is passed through the EXT_URL extra.
                startActivity(Intent(this, ExternalWebViewActivity::class.java).putExtra("EXT_URL", "https://docs.example/guides/Managed_Device_Guide_$codeGoogle.pdf"))
            }
            else->{}
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The exit animators are applied after the back press, so they run as this activity
        // closes.
        overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
    }


}
