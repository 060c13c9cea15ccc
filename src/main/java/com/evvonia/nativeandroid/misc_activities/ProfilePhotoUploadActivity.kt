/*
 * Lets the user review a photo from the camera or gallery, swap it for another, and upload it as
 * the profile picture. The launch intent gives the first photo path and source. A successful
 * camera or gallery result replaces them, and the saved-state bundle carries them across
 * recreation. On upload, a worker thread draws the review view as currently zoomed and panned into
 * a bitmap, shrinks it with Glide, Base64-encodes the bytes and queues the request with the
 * session token. The server's answer then starts LandingPageActivity with a success flag.
 */
package com.evvonia.nativeandroid.misc_activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewTreeObserver

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.models.Session
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.views.EvvoniaActivity

import java.io.File

import kotlinx.android.synthetic.main.activity_profile_photo_upload.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfilePhotoUploadActivity : EvvoniaActivity(), View.OnClickListener {
    /**
     * Set when processing starts and cleared only by showProcessingError; while it is true,
     * onBackPressed does nothing.
     */
    private var uploading = false
    /**
     * True when the current photo came from the camera; it picks the swap icon, the retry label
     * and which picker retry reopens, and defaults to true when neither extras nor saved state
     * supply it.
     */
    private var cameraSelected = true
    /**
     * Holds a file path for camera photos or the returned URI string for gallery photos; both
     * forms are handed to ImageSource.uri.
     */
    private var mCurrentPhotoPath = ""
    /**
     * The file the camera was told to write to, held until the camera result arrives and then
     * promoted to the current photo; it is saved in state because the activity may be recreated
     * while the camera app is in front.
     */
    private var mPendingPhotoPath = ""

    /**
     * These keys serve both the launch intent extras and the saved-state bundle; PHOTO_SUCCESS_KEY
     * is the extra sent to LandingPageActivity.
     */
    companion object {
        const val PHOTO_PATH = "PHOTO_PATH"
        const val CAMERA_SELECTED = "CAMERA_SELECTED"
        const val PENDING_PHOTO_PATH = "PENDING_PHOTO_PATH"
        const val PHOTO_SUCCESS_KEY = "PHOTO_SUCCESS_KEY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_photo_upload)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init(savedInstanceState)
    }

    private fun init(savedInstanceState: Bundle?) {
        // Extras are read only on first launch, when savedInstanceState is null; PHOTO_PATH is
        // required, since a missing extra throws at the !!.
        intent?.takeIf { savedInstanceState == null }?.let {
            mCurrentPhotoPath = it.getStringExtra(PHOTO_PATH)!!
            cameraSelected = it.getBooleanExtra(CAMERA_SELECTED, true)
        }

        close_imageButton.setOnClickListener(this)
        uploadType_imageView.setOnClickListener(this)
        upload_textView.setOnClickListener(this)
        retry_textView.setOnClickListener(this)

        //reset image view
        photoReview_imageView.let { imageView ->
            imageView.maxScale = 5f
            // EXIF orientation rotates the photo upright and center crop fills the view edge to
            // edge, so the frame the user sees is the frame captured on upload.
            imageView.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
            imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)

            // One-shot listener: after the first layout it sets the height to the measured width,
            // making the view square (a 1080 px wide view becomes 1080x1080, the bitmap size
            // captured later), then removes itself so the resize does not retrigger it.
            imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    imageView.layoutParams.let { layoutParams ->
                        layoutParams.height = imageView.measuredWidth
                        imageView.layoutParams = layoutParams
                    }
                    imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

        // Both read cameraSelected and mCurrentPhotoPath, so they must run after the extras are
        // read above.
        updateUploadType()
        changePicture()
    }

    /**
     * The icon shows the other source: with a camera photo it shows the gallery icon, and tapping
     * it opens the gallery, and the reverse.
     */
    private fun updateUploadType() {
        //update upload icon
        uploadType_imageView.setImageResource(if (cameraSelected) R.drawable.ic_gallery else R.drawable.ic_camera)
    }

    /**
     * Called at init and after each successful pick, so the retry label and the shown image always
     * follow the current source and path.
     */
    private fun changePicture() {
        //update retry text
        retry_textView.text = getString(if (cameraSelected) R.string.HC_RETAKE else R.string.HC_RESELECT)

        //update used image holder ie just defaulting back to original size
        photoReview_imageView.scaleX = 1f
        photoReview_imageView.scaleY = 1f
        photoReview_imageView.setImage(ImageSource.uri(mCurrentPhotoPath))
    }

    /**
     * Connectivity is checked once up front; when offline only a snackbar appears and the UI is
     * left as it was, so upload can be tapped again.
     */
    private fun uploadImage() {
        if (NetworkStatus.isConnected(this)) {
            // Detaching retry keeps the photo from being replaced mid-upload; showProcessingError
            // attaches it again.
            retry_textView.setOnClickListener(null) // we are now uploading the photo...
            startPhotoProcessing()
        } else GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, parent_layout, getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION), null, true)
    }

    private fun startPhotoProcessing() {
        uploading = true
        progressBar.visibility = View.VISIBLE
        check_imageView.visibility = View.GONE
        upload_textView.visibility = View.INVISIBLE

        // Locals captured by the worker thread; the session !! throws if there is no session.
        val applicationContext = applicationContext
        val session = appInstance!!.session!!
        photoReview_imageView.invalidate()

        // Runs off the main thread because submit().get() blocks. failed stays true unless the
        // whole success branch completes, so both exceptions and null data end in
        // showProcessingError.
        Thread(Runnable {
            var failed = true

            try {
                //get view in dummy bitmap and canvas
                val bitmap = Bitmap.createBitmap(photoReview_imageView.width, photoReview_imageView.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                //draw contents of the subsample scaling view in canvas
                photoReview_imageView.draw(canvas)

                //get buffer data from bitmap canvas above
                val imageData = Glide.with(applicationContext)
                        .`as`(ByteArray::class.java)
                        .load(bitmap)
                        .apply(RequestOptions().override(EvvoniaConfig.EVVONIA_MAX_PICTURE_DIMEN, EvvoniaConfig.EVVONIA_MAX_PICTURE_DIMEN))
                        .apply(RequestOptions().centerInside())
                        .submit()
                        .get()

                // Glide above fits the capture within EVVONIA_MAX_PICTURE_DIMEN on each side,
                // keeping its aspect ratio through centerInside, and encodes it to bytes.
                if (imageData != null) {
                    val encodedString = Base64.encodeToString(imageData, Base64.NO_CLOSE)
                    val checkDrawable = check_imageView.drawable
                    // The cast throws if the check drawable is not an AnimatedVectorDrawable, and
                    // the catch below turns that into a processing error.
                    val checkAVD = checkDrawable as AnimatedVectorDrawable
                    // callPhotoApi only queues the request and returns; success here means the
                    // request was queued, and the server's answer is handled in its callbacks.
                    callPhotoApi(session, encodedString, applicationContext)
                    setResult(RESULT_OK)

                    //success, show the check animation and close when it ends
                    runOnUiThread {
                        progressBar.visibility = View.INVISIBLE
                        check_imageView.visibility = View.VISIBLE
                        // Registered before start so the end of the animation, which finishes the
                        // activity, cannot be missed.
                        checkAVD.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                            override fun onAnimationEnd(drawable: Drawable) {
                                super.onAnimationEnd(drawable)
                                this@ProfilePhotoUploadActivity.finish()
                            }
                        })
                        checkAVD.start()
                    }
                    failed = false
                }

            } catch (error: Exception) {
                error.printStackTrace()
            }

            if (failed) showProcessingError()

        }).start()
    }

    /**
     * Both outcomes start LandingPageActivity from the application context, which is not an
     * activity and so needs FLAG_ACTIVITY_NEW_TASK; the PHOTO_SUCCESS_KEY extra tells the landing
     * page whether the upload worked.
     */
    private fun callPhotoApi(session: Session, encodedString: String, applicationContext: Context) {
        val data = HashMap<String, String>()
        data["profile_img"] = encodedString

        val apiService = RetrofitController.getRetrofit(applicationContext,
                EvvoniaApiTags.PUT_PROFILE_IMAGE).create(RetrofitInterfaces::class.java)

        val myCall = apiService.updateUserPicture(session.token, data)
        myCall.enqueue(object : Callback<HashMap<String, Any>> {
            override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable?) {
                t?.printStackTrace()
                // "999" stands in as the code when the throwable has no message.
                showIntentError( t?.message ?: "999", session.userId, applicationContext )
            } // end of on failure

            override fun onResponse(call: Call<HashMap<String, Any>>, response: Response<HashMap<String, Any>>) {
                // A non-200 status or an "ERROR" key in the body counts as failure; the HTTP
                // status code is what gets logged.
                if (!response.isSuccessful || response.code() != 200 || response.body()!!.containsKey("ERROR"))
                    showIntentError(response.code().toString(), session.userId, applicationContext)
                else {
                    // The session takes the new image URL from the response's profile_img field.
                    session.profileImageUrl = response.body()!!["profile_img"] as String
                    applicationContext.startActivity(Intent(applicationContext, LandingPageActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("LANDING_NEW_INTENT", IntentKeys.NEW_INTENT_PROFILE_UPLOAD)
                            .putExtra(PHOTO_SUCCESS_KEY, true))
                }
            }
        })
    }

    /**
     * Called from the worker thread: the flag is cleared at once, while the view changes that
     * restore the upload button and retry listener are posted to the main thread.
     */
    private fun showProcessingError() {
        uploading = false
        runOnUiThread {
            retry_textView.setOnClickListener(this)
            progressBar.visibility = View.GONE
            check_imageView.visibility = View.GONE
            upload_textView.visibility = View.VISIBLE
            GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                    parent_layout, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
        }
    }

    /**
     * Logs the failed call with its code and user id, then sends the user to the landing page with
     * the success flag false.
     */
    private fun showIntentError(code:String, userId:Int, applicationContext: Context) {
        LOGGER.fabricFailedApi("PUT_PROFILE_IMAGE", code, userId)
        applicationContext.startActivity(Intent(applicationContext, LandingPageActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("LANDING_NEW_INTENT", IntentKeys.NEW_INTENT_PROFILE_UPLOAD)
                .putExtra(PHOTO_SUCCESS_KEY, false))
    }

    override fun onClick(v: View?) {
        GlobalUI.defaultVibrate(this)

        when(v!!.id) {

            R.id.close_imageButton -> finish()

            R.id.upload_textView -> uploadImage()

            // Retry reopens the same source as the current photo, while the upload-type icon opens
            // the other one.
            R.id.retry_textView -> {
                //user wants to re-select a photo... send them either back to gallery or camera
                if (!cameraSelected) {
                    if (!GlobalFunctions.openGallery(this))
                        GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                                parent_layout, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
                } else {
                    // openCamera returns whether the camera launched and the file path it will
                    // write; that path is kept until the result arrives.
                    val results = GlobalFunctions.openCamera(this, true)
                    if (results.first && results.second != null) mPendingPhotoPath = results.second!!
                    else GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                            parent_layout, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
                }
            }

            // cameraSelected changes only when onActivityResult reports RESULT_OK, so a cancelled
            // pick keeps the current photo and icon.
            R.id.uploadType_imageView -> {
                if (cameraSelected){
                    if (!GlobalFunctions.openGallery(this))
                        GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                            parent_layout, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
                } else {
                    val results = GlobalFunctions.openCamera(this, true)
                    if (results.first && results.second != null) mPendingPhotoPath = results.second!!
                    else GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                        parent_layout, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            IntentKeys.OPEN_NATIVE_CAMERA_REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    cameraSelected = true
                    updateUploadType()

                    //update the view and back to the upload ui
                    mCurrentPhotoPath = mPendingPhotoPath
                    LOGGER.logInformation("CAMERA", "mCurrent: $mCurrentPhotoPath \n result: ${Uri.fromFile(File(mCurrentPhotoPath))}")

                    changePicture()

                    //update the gallery so that the file path is registered
                    GlobalFunctions.addPhotoFileToGallery(this, mCurrentPhotoPath)
                }
            }

            IntentKeys.OPEN_PHOTO_GALLERY_REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    // The gallery result carries a content URI in data, stored as a string; data!!
                    // requires the picker to return an intent.
                    cameraSelected = false
                    updateUploadType()

                    //update the view with the selected gallery image
                    mCurrentPhotoPath = data!!.data.toString()
                    changePicture()
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    public override fun onBackPressed() { if (!uploading) super.onBackPressed() }

    //save state of all fields
    override fun onSaveInstanceState(outState: Bundle) {
        // Alongside the photo fields, the user object string is saved under USER_KEY when
        // appInstance is set.
        if (appInstance != null) outState.putString(EvvoniaConfig.USER_KEY, appInstance!!.getUserObjectString())
        outState.putString(PHOTO_PATH, mCurrentPhotoPath)
        outState.putString(PENDING_PHOTO_PATH, mPendingPhotoPath)
        outState.putBoolean(CAMERA_SELECTED, cameraSelected)
        super.onSaveInstanceState(outState)
    }

    //restore state of all fields
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs before onPostCreate; init() then keeps these values over the launch extras.
        mCurrentPhotoPath = savedInstanceState.getString(PHOTO_PATH, "")
        mPendingPhotoPath = savedInstanceState.getString(PENDING_PHOTO_PATH, "")
        cameraSelected = savedInstanceState.getBoolean(CAMERA_SELECTED, true)
    }
}
