/*
 * Shows the refreshed onboarding screen and, when the user leaves it by the close button or by
 * back, marks onboarding as seen in the session and reports that to the server. init runs from
 * onPostCreate, after setContentView has inflated the layout, so the close button can be found.
 * The report is fire-and-forget: its outcome is only logged and never holds up closing.
 */
package com.evvonia.nativeandroid.activities_on_boarding

import android.os.Bundle
import android.widget.ImageButton
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.views.EvvoniaActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefreshOnBoardingActivity : EvvoniaActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_refresh_on_boarding)
  }//onCreate

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    init()
  }//onPostCreate

  private fun init() {
    // The close button goes through the same onBackPressed path as the system back key, so both
    // send the report.
    findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener { onBackPressed() }
  }//init

  override fun onBackPressed() {
    val body = HashMap<String, String>()
    body["os"] = "Android"
    body["version"] = EvvoniaConfig.ON_BOARDING_VERSION.toString()
    // The session flag is cleared before the request is built, whatever the server later answers.
    appInstance!!.session!!.showOnBoarding = false

    val onBoardingCall = RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.POST_ON_BOARDING)
        .create(RetrofitInterfaces::class.java).updateOnBoarding(appInstance!!.session!!.token, body)

    // enqueue is asynchronous, so super.onBackPressed below finishes the activity without waiting,
    // and these callbacks can run after the screen has closed.
    onBoardingCall.enqueue(object : Callback<Void> {
      override fun onFailure(call: Call<Void>?, t: Throwable?) {
        // When the throwable carries no message, "999" is logged as the error text.
        LOGGER.fabricFailedApi("POST_ON_BOARDING", t?.message ?: "999", appInstance!!.session!!.userId)
      }//onFailure

      override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
        // Any status other than exactly 200, including other 2xx codes, is logged as a failure.
        if (response!!.code() != 200) {
          LOGGER.fabricFailedApi("POST_CREATE_DEVICE", "${response.code()}", appInstance!!.session!!.userId)
        }
      }//onResponse

    })//enqueue

    super.onBackPressed()
  }//onBackPressed

}//RefreshOnBoardingActivity
