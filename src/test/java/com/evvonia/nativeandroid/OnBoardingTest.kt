/*
 * Checks that a new hire sees the onboarding pager only once. The test clicks the progress text to
 * step the pager through pages 1 to 3, then waits for the screen to finish and for the server
 * record to hold onboarding_version 3. It then clears userAuthenticated, logs in again and
 * collects every screen the app opens. The landing page must be among those screens, and the
 * onboarding screen must not be.
 */
package com.evvonia.nativeandroid

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.activities_on_boarding.OnBoardingActivity
import com.evvonia.nativeandroid.utils.myPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnBoardingTest {

    private fun newhire() = Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == "newhire" }

    /** Screens the app opens after a login, until it asks for no more. */
    private fun screensAfterLogin(): List<String> {
        val seen = ArrayList<String>()
        // Each pass takes the next started intent: after 10 with none, the loop returns the list;
        // an intent without a component, one that goes to another app, is skipped with continue.
        while (true) seen += (nextStartedIntent(10) ?: return seen).component?.className ?: continue
    }

    @Test
    fun newHireSwipesThroughOnBoardingOnce() {
        startAndLogIn("newhire", "Newhire1!")
        val pages = followTo(OnBoardingActivity::class.java)
        val pager = pages.findViewById<ViewPager>(R.id.onBoarding_viewPager)
        for (page in 1..3) {
            pages.findViewById<View>(R.id.progress_textView).performClick()
            waitFor { pager.currentItem == page }
        }
        waitFor { pages.isFinishing }
        waitFor { synchronized(Portal.server.data()) { newhire()["onboarding_version"].asInt } == 3 }

        myPrefs.userAuthenticated = false
        startAndLogIn("newhire", "Newhire1!")
        val after = screensAfterLogin()
        assert(after.contains(LandingPageActivity::class.java.name)) { after }
        assertFalse(after.contains(OnBoardingActivity::class.java.name))
    }
}
