/*
 * Pop-up about managed devices, with a close button and a learn button. The learn button opens
 * ManagedDeviceInstructionActivity. init runs from onPostCreate, sets this activity as listener
 * for both buttons and renders a description built from two strings, with the second in bold.
 */
package com.evvonia.nativeandroid.misc_activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.EvvoniaActivity

class ManagedDevicePopUpActivity : EvvoniaActivity(), View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_managed_device_pop_up)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val cancelImageButton = findViewById<ImageButton>(R.id.close_imageButton)
        cancelImageButton.setOnClickListener(this)

        val nextButton = findViewById<Button>(R.id.learn_button)
        nextButton.setOnClickListener(this)

        val mSpanned: Spanned
        // The text is HTML only so that the second message renders bold; HTML whitespace handling
        // collapses the two separating spaces into one.
        val mHtmlText = getString(R.string.HC_MAKE_MANAGED_DEVICE_CONNECTIVITY) + "  <b>" + getString(R.string.HC_TALK_TO_MANAGER) + "</b>"
        // The overload that takes flags is used from API 25 upward; API 24 and older use the
        // single-argument form.
        mSpanned = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            Html.fromHtml(mHtmlText, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
        } else {
            Html.fromHtml(mHtmlText)
        }
        val mTextView = findViewById<TextView>(R.id.description_textView)
        mTextView.text = mSpanned

    }

    override fun onClick(v: View?) {
        GlobalUI.defaultVibrate(this@ManagedDevicePopUpActivity)
        // Clicks always arrive from one of the two registered buttons, so the view is asserted
        // non-null.
        when (v!!.id) {

            com.evvonia.R.id.close_imageButton -> onBackPressed()

            com.evvonia.R.id.learn_button -> {
                startActivity(Intent(this, ManagedDeviceInstructionActivity::class.java))
                // The enter animators are applied right after startActivity, so they run on the
                // transition to the instruction screen.
                overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
            }

            else-> {}
        }
    }


}
