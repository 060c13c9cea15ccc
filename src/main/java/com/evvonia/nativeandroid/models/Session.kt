/*
 * Holds the signed-in user's profile, duty settings, available apps and properties as one mutable
 * object. completeUser finishes it from a LoginObject: it records whether the login is an
 * impersonation, picks the matching password, then builds staticPostValue through
 * DataHandler.getStaticPost. selectedPropertyID should be set before that call because its value
 * is baked into staticPostValue.
 */
package com.evvonia.nativeandroid.models

import com.evvonia.nativeandroid.database.dbo.CountryDBO
import com.evvonia.nativeandroid.database.dbo.JobTitleDBO
import com.evvonia.nativeandroid.database.dbo.LanguageDBO
import com.evvonia.nativeandroid.utils.DataHandler
import java.util.Date

data class Session(
    val token: String,
    val userName: String,
    val userId: Int,
    val firstName: String,
    val lastName: String,
    val DOB: Date?,
    var email: String,
    var phoneNumber: String,
    var profileImageUrl: String,
    val departmentID: Int,
    var onDutyStatus: Boolean,
    var onDutyPreference: Int,
    var favoriteApp: Int,
    var availableApps: ArrayList<EvvoniaApp>,
    val companyID: Int,
    val primPropertyID: Int,
    var selectedPropertyID: Int,
    var properties: HashMap<Int, Property>,
    var preferredLangDbo: LanguageDBO,
    var preferredPhoneCountryDbo: CountryDBO,
    var jobTitleDbo: JobTitleDBO,
    var selectedOnDuty: Boolean,
    var showOnBoarding: Boolean,
    var showNotice: Boolean,
    var refreshActivity: Boolean,
    val isManagement: Boolean,
    var selectedPropertyTimeZoneName: String
) {
    /**
     * These three fields sit outside the constructor, so the data class's equals, hashCode, copy
     * and toString ignore them.
     */
    var password: String? = null
    var impersonating = false
    var staticPostValue: String? = null

    fun completeUser(loginObject: LoginObject) {
        this.impersonating = loginObject.impersonating
        // An impersonated login keeps the plain password field; otherwise hashed_password is
        // force-unwrapped and throws if null.
        this.password = if (impersonating) loginObject.password else loginObject.hashed_password!!
        // A null udid throws here, after impersonating and password have already been changed.
        val udid = loginObject.udid!!
        val username = loginObject.username
        val password = this.password!!
        // selectedPropertyID is read now, so switching property later leaves staticPostValue stale
        // until completeUser runs again.
        this.staticPostValue = DataHandler.getStaticPost(udid, username, password, selectedPropertyID, impersonating, loginObject.app_version)
    }
}
