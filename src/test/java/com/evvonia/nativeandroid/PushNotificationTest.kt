/*
 * Feeds Firebase data messages straight into the app's messaging service and inspects what the
 * shadow NotificationManager was asked to post. Each delivery builds a new service, so nothing
 * carries over between messages except stored preferences. The test checks the title, the channel
 * and the intents a notification opens, and checks that nothing is posted when a message has no
 * click_action or the user is off duty. A second test checks that a new token is saved to
 * preferences.
 */
package com.evvonia.nativeandroid

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.evvonia.nativeandroid.activities_settings.SettingsActivity
import com.evvonia.nativeandroid.services.MyFirebaseMessagingService
import com.evvonia.nativeandroid.utils.myPrefs
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {

    /**
     * A getter, so the system service is looked up again on each use.
     */
    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private fun deliver(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        // Every pair becomes a string extra in the bundle, and the RemoteMessage built from it is
        // passed directly to onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun onDutyUserGetsNotificationThatOpensLandingPage() {
        startAndLogIn("manager", "Manager1!")
        waitFor { myPrefs.userAuthenticated }
        // The user must be on duty before any notification is expected.
        assertEquals(true, myPrefs.dutyStatus)
        deliver("title" to "New desk log", "message" to "Lobby lights out", "click_action" to "[\"LANDING_PAGE\"]")
        // single fails the test unless exactly one notification was posted.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("New desk log", shadowOf(shown).contentTitle)
        assertEquals(LandingPageActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        assertEquals("Evvonia", shown.channelId)

        // a stack of two opens both screens, the last on top; ext_url opens the page instead
        deliver("title" to "Stack", "click_action" to "[\"LANDING_PAGE\",\"SETTINGS\"]")
        deliver("title" to "Link", "click_action" to "[\"LANDING_PAGE\"]", "ext_url" to "https://example.com/a.pdf")
        val all = shadowOf(manager).allNotifications
        // The two new messages bring the total to 3.
        assertEquals(3, all.size)
        // A stack is kept as several saved intents; the last one is the screen that ends up on
        // top.
        val stack = shadowOf(all.first { shadowOf(it).contentTitle == "Stack" }.contentIntent).savedIntents
        assertEquals(SettingsActivity::class.java.name, stack.last().component!!.className)
        assertEquals("https://example.com/a.pdf", shadowOf(all.first { shadowOf(it).contentTitle == "Link" }.contentIntent).savedIntent.dataString)

        // off duty, or a message without click_action: nothing shown
        deliver("title" to "No action")
        myPrefs.dutyStatus = false
        deliver("title" to "Off duty", "click_action" to "[\"LANDING_PAGE\"]")
        // The count is still 3, so neither the message without click_action nor the off-duty
        // message posted anything.
        assertEquals(3, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun newTokenIsStored() {
        // Needs no login; only the stored token is checked.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-123")
        assertEquals("token-123", myPrefs.firebaseToken)
    }
}
