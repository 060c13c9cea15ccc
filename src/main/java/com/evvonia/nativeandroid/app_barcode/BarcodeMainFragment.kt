/*
 * Hosts a two-page pager that moves between the camera scanner and the result display, and it
 * listens to both child fragments. A scan arrives through onBarcodeScanned, which switches to the
 * display page, shows the format and text, and opens QR codes with an http or https scheme in a
 * browser. The display's button calls startNewScan, which vibrates, returns to the camera page and
 * hides the old text. It registers with the landing activity for back presses but declines them,
 * and it owns a Play Services barcode detector from onCreate to onDestroy.
 */
package com.evvonia.nativeandroid.app_barcode

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.lifecycleActivity

class BarcodeMainFragment: Fragment(), BarcodeCameraFragment.BarcodeScannerListener, BarcodeDisplayFragment.BarcodeScannerListener, OnFragmentInteraction {

    companion object {
        const val TAG = "BARCODE_FRAGMENT"

        fun newInstance(): BarcodeMainFragment {
            return BarcodeMainFragment()
        }
    }

    private lateinit var pager: ViewPager
    private lateinit var barcodeCameraFragment: BarcodeCameraFragment
    private lateinit var barcodeDisplayFragment: BarcodeDisplayFragment
    private lateinit var barcodeDetector: BarcodeDetector

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        (lifecycleActivity as LandingPageActivity).setOnFragmentBackPressedInterface(this, "NESTED")

        // Formats are bit flags, so OR-ing them asks for both QR and Data Matrix codes.
        barcodeDetector = BarcodeDetector.Builder(lifecycleActivity!!.applicationContext)
            .setBarcodeFormats(Barcode.QR_CODE or Barcode.DATA_MATRIX)
            .build()
        // A detector that is not operational only produces a generic toast; the fragment still
        // loads.
        if (!barcodeDetector.isOperational) {
            GlobalUI.globalCustomToast(context!!, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), Toast.LENGTH_SHORT, 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_barcode, container, false)

        pager = rootView.findViewById(R.id.barcode_viewPager)
        // The pages that childFragmentManager still holds from an earlier view are the ones the
        // pager shows again, so they are reused; otherwise new instances are made. The adapter
        // uses childFragmentManager, so they are children of this fragment, which their onCreate
        // requires.
        barcodeCameraFragment = childFragmentManager.fragments.filterIsInstance<BarcodeCameraFragment>().firstOrNull() ?: BarcodeCameraFragment.newInstance()
        barcodeDisplayFragment = childFragmentManager.fragments.filterIsInstance<BarcodeDisplayFragment>().firstOrNull() ?: BarcodeDisplayFragment.newInstance()
        // The adapter returns these same instances, so later calls on barcodeDisplayFragment reach
        // the page the pager shows.
        pager.adapter = BarcodeFragmentAdapter(childFragmentManager, barcodeCameraFragment, barcodeDisplayFragment)

        return rootView
    }

    override fun onBarcodeScanned(result: Bundle) {
        // The function gets called when a barcode is successfully scanned

        pager.setCurrentItem(1, true)

        val format = result.getString("FORMAT")
        val code = result.getString("RESULT")
        // For a QR code with the text abc this shows "QR_CODE: abc"; a missing key prints as null.
        barcodeDisplayFragment.setResult("$format: $code")

        // check if qr code and if website. if so, open in browser
        if ((format != null) && (code != null) && (format == "QR_CODE") && code.contains("http")) {
            val uri = Uri.parse(code)
            val scheme = uri.scheme
            // The contains check is loose, so the parsed scheme is checked again. Text such as
            // "see http notes" parses with no scheme and is only displayed, while an HTTPS scheme
            // passes because case is ignored.
            if (scheme != null && (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true))) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                lifecycleActivity!!.startActivity(intent)
            }
        }
    }

    override fun startNewScan() {

        // Called from the display page's button; the vibration gives feedback before paging back
        // to the camera, which resumes once its page is current again.
        GlobalUI.defaultVibrate(context!!)
        pager.setCurrentItem(0, true)
        (barcodeDisplayFragment.view?.findViewById<View>(R.id.barcode_code) as TextView).visibility = View.INVISIBLE
    }

    override fun onDestroy() {
        barcodeDetector.release()
        super.onDestroy()
    }

    override fun getFragment(): Fragment {
        return this
    }

    /**
     * Always returns false, so this fragment declines every back press.
     */
    override fun canHandleBackPress(): Boolean {
        return false
    }

    override fun onFragmentBackPressed() {
        // false is returned previously so nothing happens on onFragmentBackPressed
    }
}
