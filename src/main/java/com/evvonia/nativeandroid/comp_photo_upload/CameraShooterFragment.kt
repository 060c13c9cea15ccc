/*
 * Shows a live camera preview with shutter and flip buttons, and writes each captured picture to a
 * JPEG file. A capture goes from the CameraView listener into savePicture. That method picks the
 * storage directory and writes the bytes, mirrored and rotated for the front camera. It then asks
 * the media scanner to index the file and tells the host activity to show the gallery tab. The
 * preview is started in onResume, stopped in onPause and destroyed in onDestroy, so it follows the
 * fragment's lifecycle. The host must be a CameraMainActivity, since savePicture casts to it.
 */
package com.evvonia.nativeandroid.comp_photo_upload

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.Gesture
import com.otaliastudios.cameraview.GestureAction
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.lifecycleActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class CameraShooterFragment : Fragment(), View.OnClickListener {

    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView is lateinit and assigned only here; every other method finds the CameraView
        // through it, so none may run before onCreateView.
        rootView = inflater.inflate(R.layout.fragment_camera, container, false)
        init()
        return rootView
    }

    private fun init() {
        rootView.findViewById<ImageButton>(R.id.camera_imageButton).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.flip_imageButton).setOnClickListener(this)

        rootView.findViewById<CameraView>(R.id.cameraView).mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        rootView.findViewById<CameraView>(R.id.cameraView).mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER)

        rootView.findViewById<CameraView>(R.id.cameraView).addCameraListener(object : CameraListener() {
            // jpeg is nullable here, but savePicture asserts it non-null with !! in both branches.
            override fun onPictureTaken(jpeg: ByteArray?) {
                savePicture(jpeg)
            }
        })

        // Shift the preview up by an eighth of its height once it has been laid out
        rootView.findViewById<CameraView>(R.id.cameraView).viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // Integer division: a 1000 px or 1003 px tall preview both move up 125 px. The
                // listener removes itself, so the shift comes from the first layout only and later
                // layouts keep it unchanged.
                override fun onGlobalLayout() {
                    val height = rootView.findViewById<CameraView>(R.id.cameraView).height
                    val shift = (height / 8).toFloat()
                    rootView.findViewById<CameraView>(R.id.cameraView).translationY = -shift
                    rootView.findViewById<CameraView>(R.id.cameraView).viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            })
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.evvonia.R.id.camera_imageButton -> takePicture()
            // Any facing other than FRONT switches to FRONT, and FRONT switches to BACK.
            com.evvonia.R.id.flip_imageButton -> rootView.findViewById<CameraView>(R.id.cameraView).facing =
                if (rootView.findViewById<CameraView>(R.id.cameraView).facing == Facing.FRONT) Facing.BACK else Facing.FRONT
        }
    }

    private fun savePicture(jpeg: ByteArray?) {
        // mkdir creates only the last path level; if it fails, the file goes to the external
        // storage root instead.
        var direct = EvvoniaConfig.STORAGE_DIR_FILE
        if (!direct.exists()) {
            if (!direct.mkdir())
                direct = File(Environment.getExternalStorageDirectory().toString())
        }

        val timeStamp = DateHelper.getFileNameDate()
        val imageFileName = "EvvoniaPhotoBooth_" + timeStamp + "_"
        var fos: OutputStream? = null
        try {
            // createTempFile inserts a random part between the prefix and ".jpg", so two shots
            // with the same timestamp still get distinct names; the file is kept, not deleted.
            val f = File.createTempFile(imageFileName, ".jpg", direct)
            fos = FileOutputStream(f)
            if (rootView.findViewById<CameraView>(R.id.cameraView).facing == Facing.FRONT) {
                // Mirror the front camera shot horizontally and rotate it upright
                val bm1 = BitmapFactory.decodeByteArray(jpeg!!, 0, jpeg.size)
                val matrix = Matrix()
                // preScale(-1, 1) flips horizontally. The 90-degree rotation then swaps the
                // dimensions, so a 1280x720 decode is saved as 720x1280.
                matrix.preScale(-1f, 1f)
                val dest = Bitmap.createBitmap(bm1, 0, 0, bm1.width, bm1.height, matrix, true)
                val bitmap = TransformationUtils.rotateImage(dest, 90)
                val objByteArrayOutputStream = ByteArrayOutputStream()
                // Front shots are re-encoded at quality 100, while back-camera bytes are written
                // exactly as received.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, objByteArrayOutputStream)
                val bytebitmap = objByteArrayOutputStream.toByteArray()
                fos.write(bytebitmap)
            } else {
                fos.write(jpeg!!)
            }
            // The scan adds the file to the media store, which triggers the activity's content
            // observer and refreshes the gallery.
            context!!.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)))
            (lifecycleActivity as CameraMainActivity).showCameraResult()
        } catch (e: IOException) {
            // On an IOException the error is only logged and the gallery tab is not selected.
            e.printStackTrace()
        } finally {
            try {
                // fos is still null if createTempFile threw, hence the safe call.
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun takePicture() {
        // The picture arrives asynchronously through the onPictureTaken listener registered in
        // init.
        rootView.findViewById<CameraView>(R.id.cameraView).capturePicture()
    }

    override fun onResume() {
        super.onResume()
        rootView.findViewById<CameraView>(R.id.cameraView).start()
    }

    override fun onPause() {
        super.onPause()
        rootView.findViewById<CameraView>(R.id.cameraView).stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera view for good; onPause has already stopped the preview.
        rootView.findViewById<CameraView>(R.id.cameraView).destroy()
    }

    companion object {
        @JvmStatic
        fun newInstance() = CameraShooterFragment()
    }
}
