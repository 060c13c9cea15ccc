/*
 * Settings hub that shows the device, login time, language, email and phone. It sends each tapped
 * row to its own screen or to the system app-details page. init wires the listeners and device
 * texts once, after the layout exists. fillData runs on every onResume, so changes made on the
 * sub-screens appear when the user comes back. Developer-only actions depend on prefs flags. A
 * language change comes back through onActivityResult, which relaunches this screen.
 */
package com.evvonia.nativeandroid.activities_settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity
import kotlinx.android.synthetic.main.activity_settings.*
import java.util.Calendar

class SettingsActivity : EvvoniaActivity(), View.OnClickListener {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)
  }//onCreate

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    init()
  }//onPostCreate

  override fun onResume() {
    super.onResume()
    fillData()
  }//onResume

  private fun init() {
    locale_setting.setOnClickListener(this)
    email_view.setOnClickListener(this)
    phone_setting.setOnClickListener(this)
    password_setting.setOnClickListener(this)
    appSettings_setting.setOnClickListener(this)
    login_settings.setOnClickListener(this)
    back_imageButton.setOnClickListener(this)
    legal_settings.setOnClickListener(this)

    // DEV STUFF
    if (myPrefs.devEnabled) {
      // The long press is registered only when devEnabled is set. It shows the environment, API
      // and database endpoints, plus DEVMODE and IMPERSONATING markers, in a long toast.
      device_setting.setOnLongClickListener {
        GlobalUI.defaultVibrate(applicationContext)
        GlobalUI.globalCustomToast(applicationContext, "ENV: ${myPrefs.envEndPoint}\nAPI: ${myPrefs.apiEndPoint}\nFS: ${myPrefs.fireStoreDB}" +
            "${if (myPrefs.devEnabled) "\nDEVMODE" else ""}${if (appInstance!!.session!!.impersonating) "\nIMPERSONATING" else ""}", Toast.LENGTH_LONG, 0)
        true
      }//device_setting
    }//if
    // A separate flag makes the device row tappable and shows its expand icon. Without it, tapping
    // the row does nothing.
    if (myPrefs.devFutureEnabled) {
      device_setting.setOnClickListener(this)
      deviceExpand_imageView.visibility = View.VISIBLE
    }//if

    //now set the texts
    val deviceInfo = "${myPrefs.deviceDisplayName} - ${myPrefs.deviceId}"
    // The login time is stored as epoch milliseconds and formatted by DateHelper. It is computed
    // only in init, so it is not refreshed on resume.
    val loggedIn = "${getString(R.string.HC_LOGGED_IN_SINCE)}  " +
        DateHelper.getDateTimeFormat(this, Calendar.getInstance().apply { timeInMillis = myPrefs.userLoginTime })

    deviceInfo_textView.text = deviceInfo
    loginInfo_textView.text = loggedIn
  }//init

  override fun onClick(v: View) {
    // Every click vibrates first, including back.
    GlobalUI.defaultVibrate(this)
    when (v.id) {
      R.id.locale_setting -> {
        val intent = Intent(this, DefaultListActivity::class.java)
        // "FLAG" matches no named case in DefaultListActivity, so that screen shows the language
        // list.
        intent.putExtra("INTENT_CASE", "FLAG")
        startActivityForResult(intent, IntentKeys.CHANGE_LANGUAGE_REQUEST_CODE)
      }
      R.id.email_view -> {
        startActivity(Intent(this, SettingsEmailActivity::class.java))
      }
      R.id.phone_setting -> {
        startActivity(Intent(this, SettingsPhoneActivity::class.java))
      }
      R.id.password_setting -> {
        startActivity(Intent(this, SettingsPasswordActivity::class.java))
      }
      R.id.back_imageButton -> onBackPressed()
      R.id.login_settings -> {
        startActivity(Intent(this, SettingsLoginActivities::class.java))
        overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
      }
      R.id.appSettings_setting -> {
        // Opens the system app-details page for this package through a "package" URI built from
        // packageName.
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
        overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
      }
      R.id.legal_settings -> {
        val intent = Intent(this, SettingsLegalActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
      }
      R.id.device_setting -> {
        startActivity(Intent(this, SettingsDeviceInfo::class.java))
        overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
      }
    }//when
  }//onClick

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only RESULT_OK triggers the relaunch. Cancel or back leaves the screen as it is, and other
    // request codes go to super.
    if (requestCode == IntentKeys.CHANGE_LANGUAGE_REQUEST_CODE) {//-- return from DefaultListActivity
      if (resultCode == Activity.RESULT_OK) {
        // A new instance is started and this one finished, so every view and text is rebuilt. The
        // refresh animation covers the swap.
        val intent = Intent(applicationContext, SettingsActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.animator.refresh_enter, R.animator.refresh_exit)
        finish()
      }
    }//requestCode - if
    else super.onActivityResult(requestCode, resultCode, data)
  }//onActivityResult

  private fun fillData() {
    // Returns without changes if the app instance or session is null, leaving the fields as they
    // were.
    val session = appInstance?.session ?: return

    var phone = session.phoneNumber
    localeIcon_imageView.setImageResource(session.preferredLangDbo.getImageID(this))
    locale_textView.text = session.preferredLangDbo.getDisplayName()

    val phoneNumberLength = phone.length
    // Only numbers of 6 to 15 characters are formatted for the preferred country's ISO code. A
    // 5-character number, for example, is shown unchanged.
    if (phoneNumberLength in 6..15) {
      val countryCode = session.preferredPhoneCountryDbo.isoCountryCode
      phone = PhoneNumberUtils.formatNumber(phone, countryCode!!)
    }

    email_textView.text = session.email
    phone_textView.text = phone
  }//fillData

  /**
   * INVISIBLE hides the icon when the text is empty but keeps its space in the layout.
   */
  private fun setChecks(tv: TextView, iv: ImageView) {
    iv.visibility = if (tv.text == "") View.INVISIBLE else View.VISIBLE
  }//setChecks

}//SettingsActivity
