/*
 * Shows the help and support menu: an app tips web page, managed-device instructions, a support
 * phone call and a support email. init registers one click listener for the five views and calls
 * setDefaults, which fills the call and email labels with HTML that colours the contact detail
 * green. Each click vibrates first and then acts on the view id.
 */
package com.evvonia.nativeandroid.activities_settings

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.app_webview.ExternalWebViewActivity
import com.evvonia.nativeandroid.misc_activities.ManagedDeviceInstructionActivity
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_settings_help_support.*

class SettingsHelpSupportActivity : EvvoniaActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_help_support)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        init()
    }

    private fun init() {
        close_imageButton.setOnClickListener(this)
        tips_view.setOnClickListener(this)
        managed_setting.setOnClickListener(this)
        call_view.setOnClickListener(this)
        email_view.setOnClickListener(this)

        setDefaults()
    }

    //--------------
    // ON CLICK
    //--------------

    override fun onClick(view: View) {
        GlobalUI.defaultVibrate(this)
        when (view.id) {
            R.id.close_imageButton -> onBackPressed()
            R.id.tips_view -> {
                startActivity(Intent(this, ExternalWebViewActivity::class.java).apply {
                    // The web view loads the login handler on the configured environment endpoint,
                    // with a relative post value for the tips page and the session's static post
                    // value; the double-bang calls throw if the session or that value is missing.
                    putExtra("EXT_URL", "${myPrefs.envEndPoint}/login_handler.php")
                    putExtra("EXT_POST_VAL", "../support/support_learn.php?url=https://www.learn.helpdesk.example/device/app-tips")
                    putExtra("EXT_STATIC_VAL", appInstance!!.session!!.staticPostValue!!)
                })
                // The two screen-opening cases share the same enter transition.
                overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
            }
            R.id.managed_setting -> {
                // Tags the launch with the "SETTINGS" case for the instruction screen.
                startActivity(Intent(this, ManagedDeviceInstructionActivity::class.java).apply { putExtra("INTENT_CASE", "SETTINGS") })
                overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
            }
            // The shared dial and email helpers get the root layout along with the contact target.
            R.id.call_view -> GlobalFunctions.dialNumber(this, layout, "5550100100")
            R.id.email_view -> GlobalFunctions.sendEmail(this, layout, "support@helpdesk.example")
        }
    }

    private fun setDefaults() {
        // The label text comes from a string resource, and the contact part is wrapped in a font
        // tag that uses the Green_20 colour value.
        val callTextPhone = "${getString(R.string.HC_CALL_EVVONIA_SUPPORT_AT)} <font color='${getColor(R.color.Green_20)}'>+1 (555) 010-0100</font>"
        // The overload with flags exists only from API 24; the check is strictly greater than N,
        // so API 24 itself also uses the one-argument form.
        call_textView.text = if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) Html.fromHtml(callTextPhone, Html.FROM_HTML_OPTION_USE_CSS_COLORS) else Html.fromHtml(callTextPhone)

        val callTextSupportEmail = "${getString(R.string.HC_EMAIL)} <font color='${getColor(R.color.Green_20)}'>support@helpdesk.example</font>"
        email_textView.text = if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) Html.fromHtml(callTextSupportEmail, Html.FROM_HTML_OPTION_USE_CSS_COLORS) else Html.fromHtml(callTextSupportEmail)
    }
}
