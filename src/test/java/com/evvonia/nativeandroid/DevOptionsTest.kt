package com.evvonia.nativeandroid

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.evvonia.nativeandroid.utils.myPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevOptionsTest {

    @Test
    fun longPressOpensDevOptionsOnlyWhenEnabledAndSavesThem() {
        pointAppAtPortal()
        myPrefs.devEnabled = false
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = followTo(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.evvoniaId_editText).setText("manager")
        login.findViewById<EditText>(R.id.password_editText).setText("Manager1!")
        login.findViewById<android.view.View>(R.id.logo_imageView).performLongClick()
        waitFor(2) { true }
        assertNull(login.supportFragmentManager.findFragmentByTag("dev_mode"))

        myPrefs.devEnabled = true
        login.findViewById<android.view.View>(R.id.logo_imageView).performLongClick()
        var dialog: DialogFragment? = null
        waitFor { dialog = login.supportFragmentManager.findFragmentByTag("dev_mode") as DialogFragment?; dialog?.view != null }
        val view = dialog!!.requireView()
        view.findViewById<SwitchCompat>(R.id.devFuture_switch).isChecked = true
        val unreachable = "http://127.0.0.1:1/v1/"
        view.findViewById<EditText>(R.id.apiEndPoint_editText).setText(unreachable)
        view.findViewById<Button>(R.id.save_button).performClick()
        waitFor { login.supportFragmentManager.findFragmentByTag("dev_mode") == null }
        assertTrue(myPrefs.devFutureEnabled)
        assertEquals(unreachable, myPrefs.apiEndPoint)

        // the next login goes to the new (unreachable) endpoint and fails
        login.findViewById<Button>(R.id.login_button).performClick()
        waitFor { shownTexts(login.window.decorView).any { it.startsWith("Oops") } }
    }
}
