/*
 * Confirms a finished device registration and then launches the app's main flow. The DEVICE_TYPE
 * extra chooses the title, description and icon; the selection screen sends false, which means a
 * shared device. Get started builds a list of intents from the session: the landing page always,
 * then onboarding and on-duty setup when the session calls for them. Back shows an exit dialog
 * instead of leaving.
 */
package com.evvonia.nativeandroid.activities_device_setup

import android.content.Intent
import android.os.Bundle
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.activities_on_boarding.OnBoardingActivity
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.misc_activities.GoOnDutySetupActivity
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.EvvoniaActivity
import kotlinx.android.synthetic.main.activity_device_registered.*

class DeviceRegisteredActivity:EvvoniaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_registered)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // A missing extra defaults to false, so the shared-device texts are shown.
        if(!intent.getBooleanExtra("DEVICE_TYPE", false)) {
            toolbarText_textView.text = getString(R.string.HC_HOTEL_SHARED_DEVICE)
            description_textView.text = getString(R.string.HC_SHARED_DEVICE_DESCRIPTION)
            icon_imageView.setImageResource(R.drawable.ic_device_shared)
        } else {
            toolbarText_textView.text = getString(R.string.HC_PERSONAL_DEVICE)
            description_textView.text = getString(R.string.HC_PERSONAL_DEVICE_DESCRIPTION)
            icon_imageView.setImageResource(R.drawable.ic_device_personal)
        }

        getStarted_button.setOnClickListener {
            GlobalUI.defaultVibrate(this)

            val session = appInstance!!.session!!
            // startActivities puts the last intent on top, so on-duty setup shows first if it was
            // added, then onboarding, with the landing page at the bottom.
            val activities: MutableList<Intent> = ArrayList()
            val goToIntent = Intent(this@DeviceRegisteredActivity, LandingPageActivity::class.java)
            // These flags on the first intent clear the existing task, so no setup screen stays
            // beneath the landing page.
            goToIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

            activities.add(goToIntent)

            if(session.showOnBoarding)
                activities.add(Intent(this@DeviceRegisteredActivity, OnBoardingActivity::class.java))

            // Both the unset and the ask preference send the user to on-duty setup, tagged with
            // "LOGIN" as the caller.
            if(session.onDutyPreference == EvvoniaApiTags.ON_DUTY_PREF_UNSET || session.onDutyPreference == EvvoniaApiTags.ON_DUTY_PREF_ASK)
                activities.add(Intent(this@DeviceRegisteredActivity, GoOnDutySetupActivity::class.java).putExtra("ACTIVITY_CALLER", "LOGIN"))

            startActivities(activities.toTypedArray())
            finish()
        }
    }

    override fun onBackPressed() {
        // super is not called, so back never closes this screen directly; only the exit dialog is
        // shown.
        GlobalUI.getGlobalEvvoniaAlertDialog(this, GlobalUI.ALERT_EXIT).show()
    }
}
