package com.evvonia.nativeandroid.misc_fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.myPrefs

/**
 * Dialog that shows the developer preferences and saves the edited values to myPrefs. Save writes
 * every field and closes; Cancel closes without writing. On any dismissal the host activity is
 * told through DialogInterface.OnDismissListener, if it implements it, so it can refresh.
 */
class DevOptionsFragment : DialogFragment() {

    companion object {
        private const val MINUTE_MILLIS = 60000L

        fun newInstance(): DevOptionsFragment {
            return DevOptionsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dev_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On recreation the views restore the values being edited by themselves.
        if (savedInstanceState == null) {
            view.findViewById<SwitchCompat>(R.id.devEnabled_switch).isChecked = myPrefs.devEnabled
            view.findViewById<SwitchCompat>(R.id.devFuture_switch).isChecked = myPrefs.devFutureEnabled
            view.findViewById<EditText>(R.id.apiEndPoint_editText).setText(myPrefs.apiEndPoint)
            view.findViewById<EditText>(R.id.envEndPoint_editText).setText(myPrefs.envEndPoint)
            view.findViewById<EditText>(R.id.fireStoreDB_editText).setText(myPrefs.fireStoreDB)
            // The timeout is stored in milliseconds and edited in minutes; the 8 h default is 480.
            view.findViewById<EditText>(R.id.sessionTimeout_editText).setText((myPrefs.devSessionTimeout / MINUTE_MILLIS).toString())
            view.findViewById<SwitchCompat>(R.id.showPassword_switch).isChecked = myPrefs.devShowPassword
            view.findViewById<SwitchCompat>(R.id.showOnBoarding_switch).isChecked = myPrefs.devShowOnBoarding
            view.findViewById<SwitchCompat>(R.id.showMiniDisplay_switch).isChecked = myPrefs.devShowMiniDisplay
        }

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            GlobalUI.defaultVibrate(it.context)
            dismiss()
        }

        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            GlobalUI.defaultVibrate(it.context)
            savePreferences(view)
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // A dialog wraps its content by default, which squeezes the text fields.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun savePreferences(view: View) {
        myPrefs.devEnabled = view.findViewById<SwitchCompat>(R.id.devEnabled_switch).isChecked
        myPrefs.devFutureEnabled = view.findViewById<SwitchCompat>(R.id.devFuture_switch).isChecked

        // A blank field keeps the stored value, so an address can never be saved empty.
        val apiEndPoint = view.findViewById<EditText>(R.id.apiEndPoint_editText).text.toString().trim()
        if (apiEndPoint.isNotEmpty()) myPrefs.apiEndPoint = apiEndPoint

        val envEndPoint = view.findViewById<EditText>(R.id.envEndPoint_editText).text.toString().trim()
        if (envEndPoint.isNotEmpty()) myPrefs.envEndPoint = envEndPoint

        val fireStoreDB = view.findViewById<EditText>(R.id.fireStoreDB_editText).text.toString().trim()
        if (fireStoreDB.isNotEmpty()) myPrefs.fireStoreDB = fireStoreDB

        // Only a whole number of minutes above 0 is saved.
        val minutes = view.findViewById<EditText>(R.id.sessionTimeout_editText).text.toString().trim().toLongOrNull()
        if (minutes != null && minutes > 0) myPrefs.devSessionTimeout = minutes * MINUTE_MILLIS

        myPrefs.devShowPassword = view.findViewById<SwitchCompat>(R.id.showPassword_switch).isChecked
        myPrefs.devShowOnBoarding = view.findViewById<SwitchCompat>(R.id.showOnBoarding_switch).isChecked
        myPrefs.devShowMiniDisplay = view.findViewById<SwitchCompat>(R.id.showMiniDisplay_switch).isChecked
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? DialogInterface.OnDismissListener)?.onDismiss(dialog)
    }
}
