/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new registration token subscribes the
 * device to the default topic and is stored in preferences. Each incoming message is passed to the
 * notification builder to be shown.
 */
package com.evvonia.nativeandroid.services

import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.EvvoniaNotificationBuilder
import com.evvonia.nativeandroid.utils.myPrefs

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        FirebaseMessaging.getInstance().subscribeToTopic(EvvoniaNotificationBuilder.SUBSCRIPTIONS_default)
        saveToken(token)
    }

    private fun saveToken(token: String) {
        LOGGER.logInformation("TOKEN", "RENEW INSTANCE")
        // The installation id is fetched asynchronously and written only if the task succeeds, so
        // the token below is stored before that id arrives.
        if (myPrefs.deviceUDID == "") {
            val fid: Task<String> = FirebaseInstallations.getInstance().id
            fid.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val instanceId: String = task.result!!
                    myPrefs.deviceUDID = instanceId
                }
            }
        }

        myPrefs.firebaseToken = token
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        EvvoniaNotificationBuilder.buildInBoundNotification(applicationContext, remoteMessage)
    }

}
