/*
 * Read-only screen of device details: a title naming a personal or a shared hotel device, the
 * owner name, the device id, the login time and the endpoints. All values are read from prefs once
 * in init, after the layout is set. Of the two buttons given listeners, only back has a case in
 * onClick.
 */
package com.evvonia.nativeandroid.activities_settings

import android.os.Bundle
import android.view.View
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity
import kotlinx.android.synthetic.main.activity_settings_device_info.*
import java.util.Calendar

class SettingsDeviceInfo : EvvoniaActivity(), View.OnClickListener {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings_device_info)
  }//onCreate

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    init()
  }//onPostCreate

  private fun init() {
    back_imageButton.setOnClickListener(this)
    reset_button.setOnClickListener(this)

    // The login time is stored as epoch milliseconds and turned into a Calendar for DateHelper.
    val loginDate = DateHelper.getDateTimeFormat(this, Calendar.getInstance().apply { timeInMillis = myPrefs.userLoginTime })
    val deviceId = "${getString(R.string.HC_DEVICE_ID)} ${myPrefs.deviceId}"

    toolbarText_textView.text = getString(if (myPrefs.deviceIsPersonal) R.string.HC_PERSONAL_DEVICE else R.string.HC_HOTEL_SHARED_DEVICE)
    deviceOwner_textView.text = myPrefs.deviceDisplayName
    deviceId_textView.text = deviceId
    loginPreference_textView.text = loginDate
    // The environment and API endpoints are shown on two lines.
    environment_textView.text = "${myPrefs.envEndPoint}\n${myPrefs.apiEndPoint}"
  }//init

  /**
   * The transition runs after the finish request, as the exit counterpart to the rl_enter
   * animation SettingsActivity plays when opening this screen.
   */
  override fun onBackPressed() {
    super.onBackPressed()
    overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
  }//onBackPressed

  override fun onClick(view: View) {
    // Each tap vibrates before the id is checked, even for views with no case.
    GlobalUI.defaultVibrate(this)
    when (view.id) {
      R.id.back_imageButton -> {
        onBackPressed()
      }
    }//when
  }//onClick

}//SettingsDeviceInfo
