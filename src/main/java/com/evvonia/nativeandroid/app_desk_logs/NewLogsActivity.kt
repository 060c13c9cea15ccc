/*
 * Activity for composing a desk log entry with a headline, a body and a start date chosen through
 * the nested date picker fragment. init fills the form from saved state or defaults, and a shared
 * text watcher enables the post button only while both text fields hold text. Posting builds a map
 * under the companion keys, stores it as a pending upload row on a worker thread, then, back on
 * the UI thread, starts the desk log service and plays a check animation whose end finishes the
 * activity. The picker reports its choice through setDate, and onSaveInstanceState writes the same
 * keys init reads, so the draft survives recreation.
 */
package com.evvonia.nativeandroid.app_desk_logs

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.database.dbo.PendingUploadDBO
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.ServiceStarter
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.utils.myDB
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_log_new.*

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class NewLogsActivity : EvvoniaActivity(), View.OnClickListener {

    private var selectedProperty: Int = 0
    /**
     * The chosen log date. It is replaced by setDate or restored from saved state, and its time
     * zone is switched to the property's zone just before posting.
     */
    private var startDateCal: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_new)
    }

    /**
     * init runs here, after onCreate has set the content view, so the synthetic view references
     * resolve.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init(savedInstanceState)
    }
    
    @SuppressLint("SetTextI18n")
    private fun init(savedInstanceState: Bundle?) {
        // With no saved state, as on a fresh start, both fields begin empty.
        header_editText.setText(savedInstanceState?.getString(headlineKey, "") ?: "")
        body_editText.setText(savedInstanceState?.getString(bodyKey, "") ?: "")
        // The safe cast falls back to the current time if the saved value is missing or not a
        // Calendar.
        startDateCal = savedInstanceState?.getSerializable(dateKey) as? Calendar ?: Calendar.getInstance()

        selectedProperty = appInstance!!.session!!.selectedPropertyID

        startDate_textView.text = DateFormat.getMediumDateFormat(applicationContext).format(startDateCal.time)

        // The asterisk marks each of these as a required field.
        headlineHeader_textView.text = getString(R.string.HC_HEADLINE) + "*"
        required_textView.text = getString(R.string.HC_REQUIRED) + "*"
        notesHeadline_textView.text = getString(R.string.HC_NOTES) + "*"
        dateHeadline_textView.text = getString(R.string.HC_DATE) + "*"

        header_editText.requestFocus()

        close_button.setOnClickListener(this)
        post_button.setOnClickListener(this)
        startDate_layout.setOnClickListener(this)

        // One watcher serves both fields and rechecks both on every change. For example, typing a
        // headline while the body is empty keeps the button disabled and gray.
        val textWatcher: TextWatcher = object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            @SuppressLint("ResourceAsColor")
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (header_editText.text.isNotEmpty() && body_editText.text.isNotEmpty()) {
                    post_button.isEnabled = true
                    post_button.setTextColor(Color.WHITE)
                } else {
                    post_button.isEnabled = false
                    post_button.setTextColor(ContextCompat.getColor(applicationContext, R.color.Gray_10))
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        }

        header_editText.addTextChangedListener(textWatcher)
        body_editText.addTextChangedListener(textWatcher)
    }

    /**
     * With nothing focused, a throwaway View supplies the window token.
     */
    override fun onBackPressed() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow((currentFocus
                ?: View(this)).windowToken, 0)

        // The screen is left without a prompt only when the form looks untouched: both fields are
        // empty and the date's day of year equals today's.
        if (header_editText.text.isEmpty()
                && body_editText.text.isEmpty()
                && startDateCal.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            super.onBackPressed()
        } else {
            // Otherwise the user is asked to confirm leaving the form.
            GlobalUI.getGlobalEvvoniaAlertDialog(this, GlobalUI.ALERT_EXIT_FORM).show()
        }
    }

    override fun onResume() {
        // The session is checked before super.onResume, tagged with this screen's name.
        GlobalFunctions.checkSession(this, appInstance, "NewLogs")
        super.onResume()
    }

    override fun onStop() {
        // The time of leaving the screen is stored as the user's TTL timestamp.
        myPrefs.userTTL = Calendar.getInstance().timeInMillis
        super.onStop();
    }


    private fun createDeskLog() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow((currentFocus
                    ?: View(this)).windowToken, 0)

        // Without a session nothing is posted, and the button and progress UI stay unchanged.
        val session = appInstance?.session ?: return
        // The calendar carries the property's zone when DateHelper formats it for the API.
        startDateCal.timeZone = TimeZone.getTimeZone(session.selectedPropertyTimeZoneName)
        // Text is trimmed, so surrounding whitespace is not posted. A field holding only spaces
        // can still enable the button yet posts an empty string.
        val post = hashMapOf<String, Any?>(
            Pair(headlineKey, header_editText.text.toString().trim()),
            Pair(bodyKey, body_editText.text.toString().trim()),
            Pair(dateKey, DateHelper.getDateStringFromDateForApi(startDateCal))
        )

        //Progress Bar
        post_button.isClickable = false
        // The button label is cleared while the progress bar shows and the check icon stays
        // hidden.
        post_button.text = ""
        progressBar.visibility = View.VISIBLE
        check_imageView.visibility = View.INVISIBLE

        // The database insert runs off the main thread. View changes then go back through
        // runOnUiThread, because views may only be touched on that thread.
        Thread {
            // The stored row holds the session user and token, a pending state, the post map and
            // the creation time.
            myDB.pendingUploadDao().insertPendingPost(
                PendingUploadDBO(
                    1,
                    session.userId,
                    session.token,
                    LoadingState.STATE_PENDING,
                    post,
                    Date()
                )
            )

            runOnUiThread {
                // The service is started only after the pending row has been written.
                ServiceStarter.startNewDeskLogService(this, session.userId)
                progressBar.visibility = View.GONE
                check_imageView.visibility = View.VISIBLE
                (check_imageView.drawable as AnimatedVectorDrawable).run {
                    registerAnimationCallback(object : Animatable2.AnimationCallback() {
                        override fun onAnimationEnd(drawable: Drawable) {
                            super.onAnimationEnd(drawable)
                            finish()
                        }
                    })
                    start()
                }
            }
        }.start()
    }

    private fun onApiResponseFail() {
        //Hide Progress Bar
        post_button.isClickable = true
        progressBar.visibility = View.INVISIBLE
        GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, layout, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
        post_button.text = getString(R.string.HC_UPDATE)
    }


    override fun onClick(v: View?) {
        // Every click vibrates first. Ids not listed below do nothing further.
        GlobalUI.defaultVibrate(this)
        when (v?.id) {
            R.id.close_button -> onBackPressed()
            R.id.post_button -> createDeskLog()
            R.id.startDate_layout -> showDatePicker()
        }
    }

    private fun showDatePicker() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow((currentFocus
                        ?: View(this)).windowToken, 0)

        val year = startDateCal.get(Calendar.YEAR)
        val month = startDateCal.get(Calendar.MONTH)
        val day = startDateCal.get(Calendar.DAY_OF_MONTH)

        // The picker is seeded with the current date fields and the property's zone name. It
        // throws if the session is gone.
        DatePickerFragment.newInstance(year, month, day, appInstance!!.session!!.selectedPropertyTimeZoneName).show(supportFragmentManager, "datePicker")
    }

    /**
     * Called by the picker fragment. It replaces the calendar object instead of changing the old
     * one.
     */
    fun setDate(selectedCal: Calendar) {
        this.startDateCal = selectedCal

        startDate_textView.text = DateFormat.getMediumDateFormat(applicationContext).format(selectedCal.time)
    }

    /**
     * The date dialog reads its initial date and zone from arguments set by newInstance and
     * returns the choice to the hosting NewLogsActivity.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

        /**
         * The device zone is used until onCreateDialog reads the arguments.
         */
        private var timeZoneString = TimeZone.getDefault().id

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // This throws if the fragment was created without arguments, so it must be built
            // through newInstance.
            timeZoneString = arguments!!.getString(TIMEZONE, TimeZone.getDefault().id)
            // Start from the date passed in the arguments, in the property time zone
            val c = Calendar.getInstance(TimeZone.getTimeZone(timeZoneString))

            if (arguments != null) {
                // getInt yields 0 for missing keys, so the chain always reaches set. Only year,
                // month and day change, and the time of day stays as now.
                arguments?.getInt(YEAR)?.let { year -> arguments?.getInt(MONTH)?.let { month -> arguments?.getInt(DAY)?.let { day -> c.set(year, month, day) } } }
            }

            // Create a new instance of DatePickerDialog and return it
            val dialog = DatePickerDialog(lifecycleActivity!!, R.style.AppTheme_DialogStyle, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
            // Only allow dates from today on
            dialog.datePicker.minDate = Date().time

            // The minimum date is the current instant, so days before today cannot be picked.
            return dialog
        }

        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            // The cast assumes the host is NewLogsActivity.
            val activity = lifecycleActivity as NewLogsActivity
            val c = Calendar.getInstance()
            // The new calendar starts at the current time in the device zone. Only the date fields
            // are replaced, and the month is zero-based, as Calendar.MONTH is.
            c.set(year, month, day)
            // Apply the property time zone to the selected date
            c.timeZone = TimeZone.getTimeZone(timeZoneString)
            activity.setDate(c)
        }

        companion object {
            const val YEAR = "YEAR"
            const val MONTH = "MONTH"
            const val DAY = "DAY"
            const val TIMEZONE = "TIMEZONE"

            /**
             * The values go into an arguments bundle so they survive fragment recreation. The
             * month should be zero-based, as read from Calendar.MONTH.
             */
            fun newInstance(year: Int, month: Int, day: Int, timeZone: String): DatePickerFragment {
                val fragment = DatePickerFragment()
                val args = Bundle()
                args.putInt(YEAR, year)
                args.putInt(MONTH, month)
                args.putInt(DAY, day)
                args.putString(TIMEZONE, timeZone)
                fragment.arguments = args
                return fragment
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The user object string is saved only when the app instance exists. The draft fields
        // follow under the keys init reads back.
        if (appInstance != null) {
            outState.putString(EvvoniaConfig.USER_KEY, appInstance!!.getUserObjectString())
        }
        outState.putString(headlineKey, header_editText.text.toString())
        outState.putString(bodyKey, body_editText.text.toString())
        outState.putSerializable(dateKey, this.startDateCal)

        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * These keys are shared by saved instance state and the posted map.
         */
        const val headlineKey = "headline"
        const val bodyKey = "body"
        const val dateKey = "startdate"
    }

}
