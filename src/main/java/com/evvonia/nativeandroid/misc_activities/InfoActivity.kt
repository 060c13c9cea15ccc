/*
 * Shows one of three help messages, picked by the INTENT_CASE extra, along with the app version,
 * the device id and a support number that can be dialled. onCreate inflates the layout, runs init
 * for the fixed text and click wiring, then setByCase swaps the title, body and image for the
 * chosen case. A missing or unrecognised case leaves the layout's own content. Both clickable
 * views go through onClick, which vibrates first.
 */
package com.evvonia.nativeandroid.misc_activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.myPrefs

import kotlinx.android.synthetic.main.activity_info.*

class InfoActivity: AppCompatActivity(), View.OnClickListener {
    // Accepted values of the INTENT_CASE extra, matched in setByCase.
    companion object {
        const val INFO_ACCOUNT = "INFO_ACCOUNT"
        const val INFO_PASSWORD = "INFO_PASSWORD"
        const val INFO_EVVONIA_ID = "INFO_EVVONIA_ID"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        init()
        setByCase()

    }

    private fun setByCase(){
        intent.getStringExtra("INTENT_CASE")?.let {
            when(it){
                INFO_ACCOUNT -> {
                    title_textView.text = getString(R.string.HC_LOGIN_LOCKED)
                    content_textView.text = getString(R.string.HC_FAILED_ATTEMPTS)
                    info_imageView.setImageResource(R.drawable.ic_login_locked)
                }
                // This case keeps the layout's default image and changes only the two texts.
                INFO_PASSWORD -> {
                    title_textView.text = getString(R.string.HC_RESET_PASSWORD_DESKTOP)
                    content_textView.text = getString(R.string.HC_USE_DESKTOP_PASSWORD)

                }
                INFO_EVVONIA_ID -> {
                    title_textView.text = getString(R.string.HC_SUPPORT_FOR_HELP)
                    content_textView.text = getString(R.string.HC_USE_DESKTOP_QUOREID)
                    info_imageView.setImageResource(R.drawable.ic_call_support)
                    // The cast requires info_imageView's parent to give it LinearLayout params;
                    // the 10 dp margin is converted to pixels and truncated by toInt.
                    info_imageView.layoutParams = (info_imageView.layoutParams as LinearLayout.LayoutParams).apply {
                        bottomMargin = GlobalUI.getPixelsFromDp(10f).toInt()
                    }

                }
            }
        }

    }

    @SuppressLint("SetTextI18n")
    private fun init(){
        backLogin_textButton.setOnClickListener(this)

        // For version name 2.1 and device id abc, this shows "App v2.1  |  " followed by the
        // HC_DEVICE_ID label and "abc", with two spaces on each side of the bar.
        deviceInfo_textView.text = "App v${DataHandler.getVersionName(this)}  |  ${getString(R.string.HC_DEVICE_ID)} ${myPrefs.deviceId}"
        contactNumber_textView.text = EvvoniaConfig.SUPPORT_PHONE
        contactNumber_textView.setOnClickListener(this)
    }

    // The default handling finishes the activity, and the lr_exit animations then replace the
    // default exit transition.
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
    }

    override fun onClick(view: View) {
        GlobalUI.defaultVibrate(this)
        when (view.id) {
            com.evvonia.R.id.backLogin_textButton -> onBackPressed()
            // Dials SUPPORT_PHONE_RAW rather than the displayed SUPPORT_PHONE text, and also hands
            // the layout view to GlobalFunctions.
            com.evvonia.R.id.contactNumber_textView -> GlobalFunctions.dialNumber(this, layout, EvvoniaConfig.SUPPORT_PHONE_RAW)
        }
    }
}
