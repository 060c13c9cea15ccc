package com.evvonia.nativeandroid

import com.evvonia.nativeandroid.utils.myDB
import com.evvonia.nativeandroid.utils.myPrefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Test
    fun freshInstallSeedsTablesAndLogsIn() {
        startAndLogIn("manager", "Manager1!")
        followTo(LandingPageActivity::class.java)
        assertEquals(2, myPrefs.databaseVersion)
        assertEquals(5, offMainThread { myDB.countryDao().getAll().size })
        assertEquals(5, offMainThread { myDB.jobTitleDao().getAll().size })
    }
}
