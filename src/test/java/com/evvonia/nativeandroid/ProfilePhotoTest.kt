/*
 * Follows a profile photo from the gallery pick to the upload and the landing page, then through a
 * camera retake that survives the screen being recreated. Activities named gallery and camera are
 * registered with the shadow package manager so the app's implicit intents resolve, and
 * receiveResult hands back what those apps would return. The network is turned off and on through
 * the shadow ConnectivityManager: the offline click must send nothing, and the online click must
 * store a path on the server that the session then shows as a full URL.
 */
package com.evvonia.nativeandroid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.evvonia.nativeandroid.misc_activities.ProfilePhotoUploadActivity
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfilePhotoTest {

    @Test
    fun pickedImageIsUploadedAndShownOnLandingAndNothingIsSentOffline() {
        val app = RuntimeEnvironment.getApplication()
        startAndLogIn("manager", "Manager1!")
        val landing = followTo(LandingPageActivity::class.java)
        // Granting both permissions up front lets the app's permission checks pass without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Without an activity that resolves the pick intent, the gallery option would have nothing
        // to start.
        shadowOf(app.packageManager).addResolveInfoForIntent(pick, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" }
        })
        // the gallery, another app, hands back a small image file
        val file = File(app.cacheDir, "picked.png")
        // Writes a 40×40 solid-colour PNG for the gallery to return; PNG is lossless, so the
        // quality argument of 100 has no effect.
        file.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }

        landing.findViewById<View>(R.id.profileImage_imageView).performClick()
        landing.findViewById<View>(R.id.gallery_upload_view).performClick()
        val sent = nextStartedIntent()!!
        assertEquals(Intent.ACTION_PICK, sent.action)
        // Delivers the picked file's URI to the landing page's result handling, as a gallery
        // would.
        shadowOf(landing).receiveResult(sent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val upload = followTo(ProfilePhotoUploadActivity::class.java)
        // The upload screen now covers the landing page, so the landing page is paused and stopped
        // the way Android would.
        InstrumentationRegistry.getInstrumentation().apply { callActivityOnPause(landing); callActivityOnStop(landing) }

        // offline: the snackbar, and nothing sent
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Keeps the current network info so the same network can be restored after the offline
        // check.
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        upload.findViewById<View>(R.id.upload_textView).performClick()
        waitFor(10) { shownTexts(upload.window.decorView).contains(upload.getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION)) }
        // No intent may start within 2 while offline, so the upload never reaches the result step.
        assertNull(nextStartedIntent(2))

        // online: uploaded, stored by the server, and the landing page gets the new avatar
        shadowOf(cm).setActiveNetworkInfo(online)
        upload.findViewById<View>(R.id.upload_textView).performClick()
        // The upload's result intent is awaited for up to 60 and must carry PHOTO_SUCCESS_KEY set
        // to true.
        val back = nextStartedIntent(60)!!
        assertTrue(back.getBooleanExtra(ProfilePhotoUploadActivity.PHOTO_SUCCESS_KEY, false))
        val stored = synchronized(Portal.server.data()) {
            Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == "manager" }["profile_img"].asString
        }
        assertTrue(stored.startsWith("images/profiles/"))
        // Hands the result intent to the landing page through onNewIntent, which is where the
        // session's image URL is checked to change.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(landing, back)
        // The expected URL joins the endpoint, a slash and the stored path, so a stored value
        // beginning "images/profiles/" appears after the endpoint's host.
        assertEquals(com.evvonia.nativeandroid.utils.myPrefs.envEndPoint + "/" + stored, (app as AppInstance).session!!.profileImageUrl)
        assertTrue(org.robolectric.shadows.ShadowToast.shownToastCount() > 0)

        // retake opens the camera app; the system recreates the screen meanwhile, and the camera then hands back its photo
        ShadowEnvironment.setExternalStorageDirectory(EvvoniaConfig.STORAGE_DIR_FILE.parentFile!!.parentFile!!.toPath())  // holds Pictures/Evvonia
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" }
        })
        val retake = Intent(app, ProfilePhotoUploadActivity::class.java).putExtra(ProfilePhotoUploadActivity.PHOTO_PATH, Uri.fromFile(file).toString())
        // setup runs create, start and resume, so the retake button is live.
        val before = Robolectric.buildActivity(ProfilePhotoUploadActivity::class.java, retake).setup()
        before.get().findViewById<View>(R.id.retry_textView).performClick()
        val camera = nextStartedIntent()!!
        val saved = Bundle()
        // Saves the state between pause and stop and then destroys the screen, as the system does
        // when it reclaims a screen while the camera app is in front.
        before.pause().saveInstanceState(saved).stop().destroy()
        // A new instance built from the same intent and restored from the saved bundle receives
        // the camera's result.
        val after = Robolectric.buildActivity(ProfilePhotoUploadActivity::class.java, retake).setup(saved).get()
        shadowOf(after).receiveResult(camera, Activity.RESULT_OK, null)
        val scan = shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        // The file named in the camera's EXTRA_OUTPUT must be the file sent for media scanning;
        // this shows the recreated screen kept the photo path across the restart.
        assertEquals(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment, scan.data!!.lastPathSegment)
    }
}
