/*
 * Builds a login payload from the credentials plus device and app details, read once at
 * construction from preferences, Build and DataHandler. The init block first decides how the
 * password is carried and then fills each remaining field.
 */
package com.evvonia.nativeandroid.models

import android.content.Context
import android.os.Build
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.myPrefs

class LoginObject(context: Context, var username: String = "", var password: String? = null, @Transient private var tokenLogin: Boolean = false) {

    /**
     * JVM transient, like tokenLogin, so serializers that honour that modifier leave it out.
     */
    @Transient
    var impersonating = false

    var hashed_password: String? = null
    private val device_token: String
    val udid: String
    private val os: String
    private val os_version: String
    private val model: String
    val app_version: String
    private val app_version_code: String
    private val ip_address: String
    private val info: String
    private val limit_agreements: String

    init {
        // an "@" username with a "|" in the password is an impersonation login
        if (username.startsWith("@") && password!!.contains("|"))
            impersonating = true

        // A normal login swaps the password for its hex-encrypted form. A token login moves it
        // unchanged into hashed_password. An impersonation login without a token keeps the plain
        // password and leaves hashed_password null.
        if (!impersonating && !tokenLogin) {
            hashed_password = DataHandler.convertToHexEncrypted(password!!)
            password = null
        } else if (tokenLogin) {
            hashed_password = password
            password = null
        }

        device_token = myPrefs.firebaseToken
        udid = myPrefs.deviceUDID
        os = "android"
        os_version = Build.VERSION.RELEASE
        model = Build.MODEL
        app_version = DataHandler.getVersionName(context)
        app_version_code = DataHandler.getVersionCode(context).toString()
        ip_address = DataHandler.getIpAddress()

        // Example: with dev mode on and no impersonation this reads "ENV: e | API: a | FS: f |
        // DEVMODE".
        info = "ENV: " + myPrefs.envEndPoint +
                " | API: " + myPrefs.apiEndPoint +
                " | FS: " + myPrefs.fireStoreDB +
                (if (myPrefs.devEnabled) " | DEVMODE" else "") +
                (if (impersonating) " | IMPERSONATING" else "")

        limit_agreements = "id"
    }
}
