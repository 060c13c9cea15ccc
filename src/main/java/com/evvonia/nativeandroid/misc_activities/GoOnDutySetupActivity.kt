package com.evvonia.nativeandroid.misc_activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.views.EvvoniaActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The go-on-duty setup screen. The user picks what happens to their duty status at log in
 * (automatic, ask, never). Saving sends it as preference 1, stores it in the session and closes.
 *
 * ACTIVITY_CALLER is "LOGIN" when it is shown on top of the screens opened after log in (closing
 * it reveals the next one), or "SETTINGS" from the login settings' "learn more".
 */
class GoOnDutySetupActivity : EvvoniaActivity(), View.OnClickListener {

    /**
     * The preference numbers sent as "value" and stored in onDutyPreference. 0 means never chosen.
     */
    private val AUTO: Int = 1
    private val ASK: Int = 2
    private val NEVER: Int = 3

    private var caller: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_on_duty_setup)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init(savedInstanceState)
    }

    private fun init(savedInstanceState: Bundle?) {
        caller = intent.getStringExtra(IntentKeys.ACTIVITY_CALLER)

        findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener(this)
        findViewById<Button>(R.id.save_button).setOnClickListener(this)

        val radioGroup = findViewById<RadioGroup>(R.id.onDuty_radioGroup)

        // The stored preference is checked on a fresh start; on recreation the group restores the
        // user's pick itself. With 0 (never chosen) nothing is checked.
        if (savedInstanceState == null) {
            when (appInstance?.session?.onDutyPreference) {
                AUTO -> radioGroup.check(R.id.auto_radioButton)
                ASK -> radioGroup.check(R.id.ask_radioButton)
                NEVER -> radioGroup.check(R.id.never_radioButton)
            }
        }

        // Save is available once an option is checked.
        findViewById<Button>(R.id.save_button).isEnabled = radioGroup.checkedRadioButtonId != View.NO_ID
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            findViewById<Button>(R.id.save_button).isEnabled = checkedId != View.NO_ID
        }
    }

    override fun onClick(v: View) {
        GlobalUI.defaultVibrate(this)
        when (v.id) {
            R.id.close_imageButton -> onBackPressed()

            R.id.save_button -> when (findViewById<RadioGroup>(R.id.onDuty_radioGroup).checkedRadioButtonId) {
                R.id.auto_radioButton -> updatePreferences(AUTO)
                R.id.ask_radioButton -> updatePreferences(ASK)
                R.id.never_radioButton -> updatePreferences(NEVER)
            }
        }
    }

    private fun updatePreferences(pref: Int) {
        val session = appInstance?.session ?: return

        val paramsMap = HashMap<String, String>()
        // The preference key sent is always "1", the on-duty preference.
        paramsMap["preference_id"] = EvvoniaApiTags.PREF_ID_ON_DUTY.toString()
        paramsMap["value"] = pref.toString()

        setLoading(true)

        val apiService = RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.POST_PREFERENCE).create(RetrofitInterfaces::class.java)
        apiService.updatePreferences(session.token, session.userId, paramsMap).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {

                // Only a 200 counts as success, as in the login settings.
                if (response.isSuccessful && response.code() == 200) {
                    session.onDutyPreference = pref
                    close()
                } else {
                    LOGGER.fabricFailedApi("PREF_ID_ON_DUTY", response.code().toString(), session.userId)
                    onApiResponseFail()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable?) {
                // When the throwable has no message, "999" is logged as the code.
                LOGGER.fabricFailedApi("PREF_ID_ON_DUTY", t?.message ?: "999", session.userId)
                onApiResponseFail()
            }
        })
    }

    /**
     * The choice stays checked so the user can try again.
     */
    private fun onApiResponseFail() {
        setLoading(false)
        GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, findViewById(R.id.layout), getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
    }

    private fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (loading) View.VISIBLE else View.INVISIBLE
        findViewById<Button>(R.id.save_button).isEnabled = !loading
        findViewById<RadioButton>(R.id.auto_radioButton).isEnabled = !loading
        findViewById<RadioButton>(R.id.ask_radioButton).isEnabled = !loading
        findViewById<RadioButton>(R.id.never_radioButton).isEnabled = !loading
    }

    private fun close() {
        finish()
        // From the login settings it slides back out like the settings screens do.
        if (caller == "SETTINGS") overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
    }

    override fun onBackPressed() {
        // Leaving without saving keeps the stored preference. Nothing is lost from LOGIN: the
        // screens opened after log in lie underneath.
        close()
    }
}
