/*
 * Registers two devices through the login flow against the stub portal: first a personal device
 * for one user, then a shared device for the manager tied to the property with ID 2. It then
 * checks that a later login on the same device skips registration. User records are read from
 * Portal.server.data() and changed only under a lock on that object. Each later login resets
 * userAuthenticated first, and the stored device preferences carry over from one step to the next.
 */
package com.evvonia.nativeandroid

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.evvonia.nativeandroid.activities_device_setup.DeviceRegisterHotelSelection
import com.evvonia.nativeandroid.activities_device_setup.DeviceRegisteredActivity
import com.evvonia.nativeandroid.activities_device_setup.DeviceRegistrationActivity
import com.evvonia.nativeandroid.activities_settings.DefaultListActivity
import com.evvonia.nativeandroid.activities_settings.SettingsDeviceInfo
import com.evvonia.nativeandroid.utils.myPrefs
import com.google.gson.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceRegistrationTest {

    /**
     * Finds a user's JSON record by username; first throws if no user has that name.
     */
    private fun user(name: String) = Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == name }

    /** Screens the app opens after a login, up to the landing page. */
    private fun screensToLanding(): List<String> {
        val seen = ArrayList<String>()
        while (true) {
            // Takes started intents in order; running out before the landing page fails, listing
            // the screens seen so far.
            val intent = nextStartedIntent() ?: error("no landing page after $seen")
            // Intents with no component are skipped and not recorded.
            seen += intent.component?.className ?: continue
            if (seen.last() == LandingPageActivity::class.java.name) return seen
        }
    }

    @Test
    fun registersPersonalAndSharedDevicesThenSkipsRegistration() {
        // personal device
        startAndLogIn("newdevice", "Device1!")
        followTo(DeviceRegistrationActivity::class.java).findViewById<View>(R.id.personal_button).performClick()
        followTo(DeviceRegisteredActivity::class.java).findViewById<View>(R.id.getStarted_button).performClick()
        screensToLanding()
        assertTrue(myPrefs.deviceIsPersonal && myPrefs.deviceOwnershipSet)
        assertEquals("Pat Kim", myPrefs.deviceDisplayName)
        // The stored device ID must match the device_id on that user's server record.
        assertEquals(user("newdevice")["device_id"].asInt, myPrefs.deviceId)

        // a shared device for the second of the manager's two properties
        myPrefs.userAuthenticated = false
        // Clearing the manager's device_id on the server makes the manager's next login go to
        // registration again.
        synchronized(Portal.server.data()) { user("manager").add("device_id", JsonNull.INSTANCE) }
        startAndLogIn("manager", "Manager1!")
        followTo(DeviceRegistrationActivity::class.java).findViewById<View>(R.id.shared_button).performClick()
        val selection = followTo(DeviceRegisterHotelSelection::class.java)
        selection.findViewById<View>(R.id.propertySelect_button).performClick()
        // The property button starts the picker for a result; the picker is built from that same
        // recorded intent.
        val pickIntent = shadowOf(selection).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(DefaultListActivity::class.java, pickIntent).setup().get()
        val list = picker.findViewById<ListView>(R.id.listView)
        // populateItems creates the adapter rows, so positions can be searched.
        shadowOf(list).populateItems()
        // The row is chosen by propertyID 2, not by position, so the order the list shows doesn't
        // matter.
        val row = (0 until list.count).first { (list.getItemAtPosition(it) as com.evvonia.nativeandroid.models.Property).propertyID == 2 }
        shadowOf(list).performItemClick(row)
        waitFor { picker.isFinishing }
        // The result is passed back as RESULT_OK with a null data intent, so the chosen property
        // does not reach the selection screen through the result intent.
        shadowOf(selection).receiveResult(pickIntent, Activity.RESULT_OK, null)
        selection.findViewById<View>(R.id.continue_button).performClick()
        followTo(DeviceRegisteredActivity::class.java).findViewById<View>(R.id.getStarted_button).performClick()
        screensToLanding()
        assertFalse(myPrefs.deviceIsPersonal)
        // The device info page is opened on its own to read the shared property's name.
        val info = launch(android.content.Intent(selection, SettingsDeviceInfo::class.java))
        assertTrue(shownTexts(info.window.decorView).contains("Desert Springs Inn"))

        // the next login on this device goes straight on
        myPrefs.userAuthenticated = false
        startAndLogIn("manager", "Manager1!")
        // Any screen whose class name contains DeviceRegistration counts as registration, which
        // covers DeviceRegistrationActivity.
        assertFalse(screensToLanding().any { it.contains("DeviceRegistration") })
    }
}
