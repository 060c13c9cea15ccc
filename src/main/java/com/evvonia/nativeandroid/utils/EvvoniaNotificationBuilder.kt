/*
 * Builds notifications for two channels and posts the inbound ones. buildInBoundNotification posts
 * push data only when the device preferences show the user on duty and authenticated and the
 * payload has a click_action. It takes an id from getInBoundNotificationIndex and a tap target
 * from getCustomPendingIntent, which turns a JSON array of screen names or an external URL into a
 * PendingIntent. buildForegroundNotification only returns a low-priority upload notification whose
 * title follows a loading state. createNotificationChannels registers both channels, which on API
 * 26 and later must exist before notifications posted to them are shown.
 */
package com.evvonia.nativeandroid.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.RemoteMessage
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.activities_settings.SettingsActivity

import org.json.JSONArray

/**
 * EvvoniaNotificationBuilder is a solid kotlin Object used to build, manage and
 * initialize Evvonia's Notification Channels.
 */

object EvvoniaNotificationBuilder {

    /**
     * createNotificationChannels registers exactly these two ids through channelIDs, and each
     * builder below targets one of them.
     */
    const val CHANNEL_main = "Evvonia"
    const val CHANNEL_uploads = "EntryUpload"

    /**
     * Screen names recognised inside a click_action array. defaultStack is a one-element array
     * holding LANDING_PAGE, which getCustomPendingIntent sends to its single-screen branch.
     */
    private const val landingPage = "LANDING_PAGE"
    private const val settings = "SETTINGS"
    private const val defaultStack = "[\"LANDING_PAGE\"]"


    private val channelIDs = arrayOf(CHANNEL_main, CHANNEL_uploads)

    /**
     * Bounds for the ids handed out by getInBoundNotificationIndex; posting with an id that is
     * already on screen replaces that notification.
     */
    const val InBoundStart = 1
    const val InBoundMax = 200

    const val DefaultServiceIndex = 201

    const val SUBSCRIPTIONS_default = "Evvonia_Default"

    fun buildInBoundNotification(context: Context, remoteMessage: RemoteMessage) {
        val messageData = remoteMessage.data
        val prefs = MyPreferences(context)
        val onDuty = prefs.devicePreferences.getBoolean("DEVICE_DUTY_STATUS", false)
        val authenticated = prefs.devicePreferences.getBoolean("USER_AUTHENTICATED_SP_KEY", false)
        // Both preference flags read false when absent, so nothing is posted before duty and login
        // state have been stored; if any check fails, the message is dropped without notice.
        if (onDuty && authenticated && !messageData.isNullOrEmpty() && messageData.containsKey("click_action")) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The persisted counter advances here, before the notification is built.
            val pushNotificationIndex = getInBoundNotificationIndex()
            val builder = getDefaultBuilder(context)
            builder.setChannelId(CHANNEL_main)
            builder.setContentTitle(messageData["title"])
            builder.setContentText(messageData["message"])
            builder.setStyle(NotificationCompat.BigTextStyle())
            // When ext_url is present it takes priority over click_action inside
            // getCustomPendingIntent.
            builder.setContentIntent(getCustomPendingIntent(context, messageData["click_action"] ?: defaultStack, messageData["ext_url"]))
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB. Any other text makes it
            // throw, and then the notification is not posted.
            if (messageData.containsKey("accent_color")) builder.color = Color.parseColor(messageData["accent_color"])
            if (messageData.containsKey("sub_text")) builder.setSubText(messageData["sub_text"])
            if (messageData.containsKey("large_icon")) builder.setLargeIcon(DataHandler.createBitmapFromUrl(messageData["large_icon"]))
            notificationManager.notify(pushNotificationIndex, builder.build())
        }
    }

    /**
     * Shared base for inbound notifications: auto-cancel on tap, default notification sound, high
     * priority and the brand colour, while callers set title, text and intent. Sound, vibration
     * and priority apply only below API 26; on newer devices the channel's settings govern
     * instead.
     */
    private fun getDefaultBuilder(context: Context): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, CHANNEL_main)
        builder.setAutoCancel(true)
        builder.setSmallIcon(R.drawable.notification_evvonia_icon)
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        // The pattern alternates off and on durations in milliseconds: wait 100, then vibrate 100.
        builder.setVibrate(longArrayOf(100, 100))
        builder.setShowWhen(true)
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.color = ContextCompat.getColor(context, R.color.Green_20)
        return builder

    }

    /**
     * getCustomPendingIntent returns a customized PendingIntent containing the destinating activity and stack.
     * @param context the application context.
     * @param stackString a serialized list of string that correspond to the path through which the user should move.
     * @param ext_url the external_url target if required.
     * @return PendingIntent to be added to such stack.
     */
    private fun getCustomPendingIntent(context: Context, stackString: String, ext_url: String?): PendingIntent {
        val stackBuilder = TaskStackBuilder.create(context)
        // Starts as 0, meaning no flags, and becomes FLAG_UPDATE_CURRENT once a known screen name
        // is added; the ext_url branch always passes 0.
        var updateExisting = 0
        // Parsed before ext_url is checked, so a click_action that is not a JSON array throws
        // JSONException even when ext_url is set.
        val array = JSONArray(stackString)
        val pendingIntent: PendingIntent
        when {
            ext_url != null -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(ext_url)
                pendingIntent = PendingIntent.getActivity(context, 0, intent, updateExisting)
            }
            // Two or more names build a back stack in array order, and the last name becomes the
            // screen opened on tap; unknown names are skipped. For example,
            // ["LANDING_PAGE","SETTINGS"] opens settings with the landing page beneath it. Zero or
            // one name, such as defaultStack, falls to the else branch and opens the landing page
            // whatever the name is.
            array.length() > 1 -> {
                val maxLen = array.length()
                for (i in 0 until maxLen) {
                    val item = array.getString(i)
                    when (item) {
                        settings -> {
                            updateExisting = PendingIntent.FLAG_UPDATE_CURRENT
                            stackBuilder.addNextIntent(Intent(context, SettingsActivity::class.java))
                        }
                        landingPage -> {
                            updateExisting = PendingIntent.FLAG_UPDATE_CURRENT
                            val landingIntent = Intent(context, LandingPageActivity::class.java).setAction(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            // Also inserts any parent activities declared for LandingPageActivity
                            // ahead of it in the stack.
                            stackBuilder.addNextIntentWithParentStack(landingIntent)
                        }
                    }
                }
                pendingIntent = stackBuilder.getPendingIntent(0, updateExisting)
            }
            else -> {
                val intent = Intent(context, LandingPageActivity::class.java).setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }
        return pendingIntent
    }

    /**
     * QNotificationBuilder public method return a customized notification.
     * @param applicationContext the application context.
     * @param notificationType the type of notification to be built.
     * @param status the loading state shown in the notification title.
     * @return Notification type of object to be manipulated.
     */
    fun buildForegroundNotification(applicationContext: Context, notificationType: Int, status: Int): Notification {
        // Returns the notification without posting it. Only ServiceStarter.NEW_DESK_LOG gets a
        // title, a progress bar and a tap target; any other type yields a notification with just
        // the small icon and the upload builder's settings.
        val builder = getEntryUploadNotificationBuilder(applicationContext)
        when (notificationType) {
            ServiceStarter.NEW_DESK_LOG -> {
                // Alert-once stops repeated sound or vibration when the notification is rebuilt
                // with a new status, and ongoing keeps the user from swiping it away.
                builder.setOnlyAlertOnce(true)
                builder.setOngoing(true)
                // Indeterminate is true, so the bar animates without showing a fraction and the
                // max and progress values are ignored.
                builder.setProgress(1, 0, true)
                builder.setSmallIcon(R.drawable.notification_evvonia_icon)
                builder.setContentIntent(getCustomPendingIntent(applicationContext, defaultStack, null))
                // A status other than these three leaves the title unset.
                when (status) {
                    LoadingState.STATE_LOADING -> builder.setContentTitle("Uploading DeskLog entry...")
                    LoadingState.STATE_ERROR -> builder.setContentTitle(applicationContext.getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG))
                    LoadingState.STATE_PENDING -> builder.setContentTitle(applicationContext.getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION))
                }
            }
            else -> builder.setSmallIcon(R.drawable.notification_evvonia_icon)

        }
        return builder.build()

    }

    /**
     * Sets no small icon, so buildForegroundNotification adds one on every path; a notification
     * needs one before it can be posted.
     */
    private fun getEntryUploadNotificationBuilder(context: Context): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, CHANNEL_uploads)
        builder.setAutoCancel(false)
        builder.priority = NotificationCompat.PRIORITY_LOW
        builder.color = ContextCompat.getColor(context, R.color.Green_20)
        return builder

    }

    /**
     * getInBoundNotificationIndex return the next index available before overwriting is required.
     * @return Int the next index available.
     */
    private fun getInBoundNotificationIndex(): Int {
        // Traces: a stored 5 becomes 6 and is returned; a stored value above InBoundMax, such as
        // 201, is reset to InBoundStart and 1 is returned.
        if (myPrefs.pushNotificationIndex > InBoundMax) myPrefs.pushNotificationIndex = InBoundStart else myPrefs.pushNotificationIndex++
        return myPrefs.pushNotificationIndex
    }


    /**
     * createNotificationChannels sets up all the channels used within the app.
     * @param context the context used to reach the NotificationManager.
     */
    fun createNotificationChannels(context: Context) {
        // Calling this again is allowed. Recreating an existing channel updates at most its name
        // and description, so the importance, lights and vibration set below take effect only when
        // the channel is first created.
        val groupColor = ContextCompat.getColor(context, R.color.Green_20)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        channelIDs.forEach {
            when (it) {
                // Low importance: no sound, no badge, and vibration off.
                CHANNEL_uploads -> {
                    NotificationChannel(it, context.getString(R.string.HC_UPLOADS), NotificationManager.IMPORTANCE_LOW).apply {
                        lightColor = groupColor
                        setShowBadge(false)
                        enableVibration(false)
                    }.also(notificationManager::createNotificationChannel)
                }
                CHANNEL_main -> {
                    NotificationChannel(it, context.getString(R.string.GLOBAL_evvonia), NotificationManager.IMPORTANCE_HIGH).apply {
                        lightColor = groupColor
                        importance = NotificationManager.IMPORTANCE_HIGH
                        setShowBadge(true)
                        // With lights enabled, lightColor, the brand green, is used for the
                        // notification LED on devices that have one.
                        enableLights(true)
                        enableVibration(true)
                    }.also(notificationManager::createNotificationChannel)
                }

            }
        }
    }
}
