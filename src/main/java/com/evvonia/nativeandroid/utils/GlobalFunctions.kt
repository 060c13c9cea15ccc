package com.evvonia.nativeandroid.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.LoginActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.SplashActivity
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.content_providers.EvvoniaSessionProvider
import com.evvonia.nativeandroid.models.EvvoniaApp
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Calendar
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * App-wide helpers for session checks, logout, launcher shortcuts and handing work to other apps
 * through intents.
 */
object GlobalFunctions {

    // Display locale on newer API versions, default locale otherwise
    val locale: Locale
        get() =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                // Only API levels above 24 (N) read the display-category locale. API 24 and below
                // use the plain default.
                Locale.getDefault(Locale.Category.DISPLAY)
            } else {
                Locale.getDefault()
            }

    /**
     * Only acts when the user is authenticated. The flag reads false for 500 ms, then goes back to
     * true. Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the main thread.
     */
    fun checkAppLoginSurvival() {
        if (myPrefs.userAuthenticated) {
            myPrefs.userAuthenticated = false

            Handler().postDelayed({ myPrefs.userAuthenticated = true }, 500)
        }
    }

    fun createAppShortcuts(apps: ArrayList<EvvoniaApp>, applicationContext: Context) {
        val shortcutManager = applicationContext.getSystemService(ShortcutManager::class.java)

        // Clearing first means no dynamic shortcut is left when devFutureEnabled is off.
        shortcutManager.removeAllDynamicShortcuts()

        // Check for Future Additions
        if (myPrefs.devFutureEnabled) {
            // First Shortcut

            val shortcutIntents = ArrayList<Intent>()

            // The SHORTCUT_INTENT extra (300) tells the landing page which shortcut was tapped.
            // failedRestoreLogout forwards the same key.
            val firstIntent = Intent(applicationContext, LandingPageActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("SHORTCUT_INTENT", IntentKeys.NEW_INTENT_SHORTCUT_TASK)

            shortcutIntents.add(firstIntent)

            val shortcutId = "id1"

            // A fixed id means each rebuild replaces the same shortcut instead of adding another
            // one.
            val taskShortcut = ShortcutInfo.Builder(applicationContext, shortcutId)
                .setShortLabel("Task")
                .setLongLabel("New Task")
                .setIcon(Icon.createWithResource(applicationContext, R.mipmap.ic_task_launcher))
                .setIntent(firstIntent)
                .build()

            // Assigning dynamicShortcuts replaces the whole list.
            shortcutManager.dynamicShortcuts = Arrays.asList(taskShortcut)
        }
    }

    // Used to ensure the session object is not null
    // Falls back to the failed restore to log the user out instead of force crashing
    fun checkAppInstance(
        activity: Activity, intent: Intent?,
        appInstance: AppInstance, instance: String?
    ): Boolean {
        // Stays true when a session already exists. A restore is tried only when the session is
        // null.
        var checkInstance = true

        if (appInstance.session == null) {
            // A restore counts as a success only if the session is non-null afterwards. A null
            // instance string counts as a failure.
            checkInstance = if (instance != null) {
                appInstance.restoreSession(instance)
                appInstance.session != null
            } else {
                false
            }

            // Failed Restore
            if (!checkInstance) {
                // On failure the activity is finished and the splash screen started, so callers
                // must stop their own setup when this returns false.
                failedRestoreLogout(activity, intent)
            }
        }

        return checkInstance
    }

    private fun failedRestoreLogout(primaryActivity: Activity, passedIntent: Intent?) {
        LOGGER.fabricFailedRestore()

        // Pass Along Intent Data into the SplashActivity
        val launchLandingActivity = Intent(primaryActivity, SplashActivity::class.java)

        // Only the SHORTCUT_INTENT extra is carried over. If it is missing, 0 is forwarded, which
        // matches none of the 300-series keys.
        if (passedIntent != null) {
            launchLandingActivity.putExtra(
                "SHORTCUT_INTENT",
                passedIntent.getIntExtra("SHORTCUT_INTENT", 0)
            )
        }

        primaryActivity.startActivity(launchLandingActivity)
        primaryActivity.finish()
    }

    // Session Timeouts
    fun checkSession(activity: Activity, appInstance: AppInstance?, caller: String) {
        // Catch For Null Values
        if (appInstance?.session == null) {
            // With no instance or no session, go to the splash screen with SESSION=true.
            // CLEAR_TASK with NEW_TASK drops the back stack, so Back cannot return here.
            val userAuthTimeout = Intent(activity, SplashActivity::class.java)
                .putExtra("SESSION", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

            // Start Activity
            activity.startActivity(userAuthTimeout)
            activity.finish()

            // Return early so userTTL is neither read nor renewed without a session.
            return
        }

        val currentTime = Calendar.getInstance().timeInMillis
        // userTTL and devSessionTimeout are both in milliseconds. Example: last activity 1000000,
        // now 1950000, timeout 900000, so 950000 elapsed is at least 900000 and the user is logged
        // out.
        val timeElapsed = currentTime - myPrefs.userTTL

        // If Elapsed Time is Bigger than Session Timeout Amount
        if (timeElapsed >= myPrefs.devSessionTimeout) {
            // Log Out
            logout(appInstance, true, caller)
        } else {
            // Sliding window: each check that is within the limit restarts the timeout from now.
            myPrefs.userTTL = currentTime
        }
    }

    /**
     * Does nothing when appInstance is null. The server call is not awaited, and local state is
     * cleared whatever its outcome.
     */
    fun logout(appInstance: AppInstance?, sessionTimeout: Boolean, logoutEvent: String) {
        // App instance is not null
        if (appInstance != null) {
            val session = appInstance.session

            // Session is not Null
            if (session != null) {
                // Fire off the API call to the server
                val hashMap = hashMapOf(
                    "username" to session.userName,
                    "udid" to myPrefs.deviceUDID
                )

                val retrofitController = RetrofitController
                    .getRetrofit(appInstance.applicationContext, EvvoniaApiTags.LOGOUT_DEVICE)
                val retrofitInterfaces = retrofitController
                    .create(RetrofitInterfaces::class.java)

                retrofitInterfaces.logoutDevice(session.token, hashMap)
                    .enqueue(object : Callback<Void> {
                        override fun onFailure(call: Call<Void>, throwable: Throwable?) {
                            // "999" stands in when no throwable is given.
                            val error = throwable?.toString() ?: "999"

                            LOGGER.fabricFailedApi("LOGOUT_DEVICE", error, session.userId)
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            // Every code other than 200 is logged, including other 2xx codes.
                            if (response.code() != 200) {
                                LOGGER.fabricFailedApi(
                                    "LOGOUT_DEVICE",
                                    response.code().toString(),
                                    session.userId
                                )
                            }
                        }
                    })

                // Log that the user logged out
                LOGGER.fabricLogoutEvent(logoutEvent, session.userName)
            }

            // -- DESTROY SESSION --
            // Update Content Provider
            val evvoniaSessionProvider = EvvoniaSessionProvider()
            // This runs even when the session was null, so local state is always reset.
            val evvoniaSessionURI = Uri.parse("com.evvonia.nativeandroid.content_providers/authenticated")

            val contentValues = ContentValues()
            contentValues.put("authenticated", false)

            evvoniaSessionProvider.insert(evvoniaSessionURI, contentValues)

            // Update Preference Data
            myPrefs.userAuthenticated = false
            myPrefs.userAuthToken = ""
            myPrefs.userAuthUsername = ""
            // With userTTL at 0, elapsed time is the whole epoch time, so any later check exceeds
            // the timeout.
            myPrefs.userTTL = 0

            // Check for Session Timeout
            if (sessionTimeout) {
                // A timeout goes to the splash screen with SESSION=true. A user-initiated logout
                // goes to the login screen with LOGOUT=true. Both clear the back stack.
                val userAuthTimeout = Intent(appInstance, SplashActivity::class.java)
                    .putExtra("SESSION", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

                appInstance.startActivity(userAuthTimeout)
            } else {
                val userInitiated = Intent(appInstance, LoginActivity::class.java)
                    .putExtra("LOGOUT", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

                appInstance.startActivity(userInitiated)
            }
        }
    }

    // Opens the photo gallery; returns whether an app could handle the request
    fun openGallery(activity: Activity): Boolean {
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        // Determine if there is an App on the user device that can service this request
        var validActivity = false

        // The picked image arrives in onActivityResult under OPEN_PHOTO_GALLERY_REQUEST_CODE.
        if (photoPickerIntent.resolveActivity(activity.packageManager) != null) {
            // Start the intent
            activity.startActivityForResult(photoPickerIntent, IntentKeys.OPEN_PHOTO_GALLERY_REQUEST_CODE)

            // Turn the valid activity bit on
            validActivity = true
        }

        return validActivity
    }

    /**
     * Returns whether the camera was launched and the photo's path. The path is null unless it was
     * launched. The camera writes to the given URI, so this path is how the caller finds the photo
     * afterwards.
     */
    fun openCamera(activity: Activity, frontFacing: Boolean): Pair<Boolean, String?> {
        var absolutePath: String? = null

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Check if front camera was requested
        if (frontFacing) {
            // Pass Data to the Intent regarding Camera Type
            takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            // Camera apps that don't read these keys ignore them.
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1)
            takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
        }

        // Generate a File for the Image in the photo directory
        val tempFile = createImageFile()

        // Determine if there is an App on the user device that can service this request
        val validActivity =
            (takePictureIntent.resolveActivity(activity.packageManager) != null && tempFile != null)

        // If the app is a valid activity - needed to ensure photo has a associated app to render
        if (validActivity) {
            // Determine Return Value
            absolutePath = tempFile!!.absolutePath

            // Tell the device where to store the file
            val photoURI = FileProvider.getUriForFile(
                activity.applicationContext, "com.evvonia.fileprovider", tempFile
            )

            // Write the File Storage Location into the TakePictureIntent
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

            // Call the Intent to Launch the Camera
            activity.startActivityForResult(takePictureIntent, IntentKeys.OPEN_NATIVE_CAMERA_REQUEST_CODE)
        }

        // The file authority must match a FileProvider declared in the manifest whose paths cover
        // the photo directory, otherwise getUriForFile throws IllegalArgumentException.
        return Pair(validActivity, absolutePath)
    }

    // Dial a Phone Number
    fun dialNumber(activity: Activity, layout: View, number: String) {
        // ACTION_DIAL only pre-fills the dialer and needs no CALL_PHONE permission.
        val callIntent = Intent(Intent.ACTION_DIAL)

        // Append the Phone Number
        callIntent.data = Uri.parse("tel:$number")

        // Make sure there is a app to handle this request
        if (callIntent.resolveActivity(activity.packageManager) != null) {
            // Create the Call Intent
            activity.startActivity(callIntent)
        } else {
            // Let the user know that function is not possible due to the availability of apps
            GlobalUI.customEvvoniaSnackBar(
                activity, GlobalUI.COLOR_YELLOW, layout,
                activity.getString(R.string.HC_FEATURE_NOT_AVAILABLE)
                , null, true
            )
        }
    }

    // Pass data to the email client app
    fun sendEmail(activity: Activity, layout: View, email: String) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Create the Intent with Data Tags
        emailIntent.type = "message/rfc822"
        // setData clears the type set above, so resolution rests on the mailto: scheme. Keep data
        // as the last of the two.
        emailIntent.data = Uri.parse("mailto:")
        // EXTRA_EMAIL expects a String array, even for one address.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))

        // Start the new activity
        if (emailIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(emailIntent)
        } else {
            // Let the user know that function is not possible due to the availability of apps
            GlobalUI.customEvvoniaSnackBar(
                activity, GlobalUI.COLOR_YELLOW, layout,
                activity.getString(R.string.HC_FEATURE_NOT_AVAILABLE)
                , null, true
            )
        }
    }

    fun addPhotoFileToGallery(activity: Activity, filePath: String) {
        // Inform the Android that a photo was created
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(File(filePath))

        mediaScanIntent.data = contentUri

        activity.sendBroadcast(mediaScanIntent)
    }

    /**
     * Returns null when the file can't be created. createTempFile adds random digits between
     * prefix and suffix, e.g. "IMG_<stamp>_123456.jpg", so two calls with the same timestamp still
     * get distinct files.
     */
    private fun createImageFile(): File? {
        var imageFile: File?

        try {
            val timeStamp = DateHelper.getFileNameDate()

            // Create an image file name
            val imageFileName = "IMG_" + timeStamp + "_"

            // Create a image file
            imageFile = File.createTempFile(imageFileName, ".jpg", DataHandler.getPhotoDirectory())

            // Pass Back the Image File
            return imageFile
        } catch (ex: IOException) {
            ex.printStackTrace()

            imageFile = null
        }

        return imageFile
    }

    /**
     * Maps an app id to its display name. Unknown ids give an empty string.
     */
    fun getLogName(appID: Int): String {
        return when (appID) {
            50 -> "Cleanings"
            45 -> "Budget"
            61 -> "Cleanings Plus"
            36 -> "CapEx"
            39 -> "Backstage"
            37 -> "Logs"
            40 -> "Rooms Book"
            41 -> "Hotel Book"
            35 -> "Checkbook"
            42 -> "Complaints"
            26 -> "Directory"
            27 -> "Documents"
            48 -> "House Keeping"
            34 -> "Inspections"
            30 -> "Inventory"
            44 -> "Dashboard"
            38 -> "Lost & Found"
            25 -> "News"
            47 -> "Connect"
            32 -> "PMs"
            29 -> "Recurring"
            33 -> "Sales"
            46 -> "Support Center"
            28 -> "To Do"
            24 -> "Calendar"
            23 -> "Mail"
            31 -> "Reports"
            43 -> "Settings"
            else -> ""
        }

    }
}
