/*
 * Shows a live ZXing camera preview inside its parent fragment and passes each decoded barcode to
 * that parent. onCreate binds the parent as the listener. onCreateView builds the scanner view
 * with a custom finder overlay, and onResume and onPause start and stop the camera while the page
 * is visible. Each result is packed into a Bundle under FORMAT and RESULT keys and passed up
 * through onBarcodeScanned, then the preview is restarted so scanning continues.
 */
package com.evvonia.nativeandroid.app_barcode

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.zxing.Result
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.lifecycleActivity
import me.dm7.barcodescanner.core.IViewFinder
import me.dm7.barcodescanner.core.ViewFinderView
import me.dm7.barcodescanner.zxing.ZXingScannerView

class BarcodeCameraFragment: Fragment(), ZXingScannerView.ResultHandler {

    /**
     * Set once in onCreate from the parent fragment; handleResult forwards every decoded code
     * through it.
     */
    private var myScannerCallback: BarcodeScannerListener? = null

    private var scannerView: ZXingScannerView? = null

    interface BarcodeScannerListener {
        fun onBarcodeScanned(result: Bundle)
    }

    private fun onAttachToParentFragment(fragment: Fragment) {

        try {
            // If the parent does not implement the interface, the cast throws, the stack trace is
            // printed and this field stays null.
            myScannerCallback = fragment as BarcodeScannerListener?

        } catch (e: ClassCastException) {

            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The fragment must be nested in another fragment; with no parent the !! throws here.
        val parentFragment = this.parentFragment!!
        onAttachToParentFragment(parentFragment)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_barcode_camera, container, false)

        // Created here, so onResume and onPause, which reach it through !!, run only after this
        // view exists.
        scannerView = object : ZXingScannerView(lifecycleActivity) {
            override fun createViewFinderView(context: Context): IViewFinder {
                val viewFinderView = ViewFinderView(context)
                viewFinderView.setLaserEnabled(true)

                viewFinderView.setLaserColor(ContextCompat.getColor(lifecycleActivity!!, R.color.Red_30))
                viewFinderView.setBorderColor(ContextCompat.getColor(lifecycleActivity!!, R.color.Green_20))
                viewFinderView.setBorderStrokeWidth(15)
                viewFinderView.setBorderLineLength(200)
                viewFinderView.setBorderCornerRadius(20)
                return viewFinderView
            }
        }
        (rootView as ViewGroup).addView(scannerView)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        scannerView!!.setResultHandler(this) // Register ourselves as a handler for scan results.
        scannerView!!.startCamera()          // Start camera on resume
    }

    override fun onPause() {
        super.onPause()
        scannerView!!.stopCamera()          // Stop camera on pause
    }

    override fun handleResult(rawResult: Result) {

        // This function is fired when the barcode is successfully read

        val returnBundle = Bundle()
        // FORMAT holds the ZXing format's enum name, such as QR_CODE, which the parent compares as
        // a string; RESULT holds the decoded text.
        returnBundle.putString("FORMAT", rawResult.barcodeFormat.toString())
        returnBundle.putString("RESULT", rawResult.text)
        myScannerCallback!!.onBarcodeScanned(returnBundle)

        scannerView!!.resumeCameraPreview(this) // need to resume camera, else it will only read one barcode
    }

    companion object {

        fun newInstance(): BarcodeCameraFragment {
            return BarcodeCameraFragment()
        }
    }
}
