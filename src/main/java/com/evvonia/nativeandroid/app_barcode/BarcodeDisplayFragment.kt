/*
 * Shows the last scanned text and a button that asks the parent fragment for a new scan. Each
 * click calls startNewScan on the parent bound in onCreate, and the parent in turn calls setResult
 * to show and fill the code view.
 */
package com.evvonia.nativeandroid.app_barcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evvonia.nativeandroid.R

class BarcodeDisplayFragment: Fragment(), View.OnClickListener {

    private lateinit var myScannerCallback: BarcodeScannerListener

    private lateinit var rootView: View

    interface BarcodeScannerListener {
        fun startNewScan()
    }

    private fun onAttachToParentFragment(fragment: Fragment) {

        try {
            // A failed cast is only printed, so this lateinit field stays unset.
            myScannerCallback = fragment as BarcodeScannerListener

        } catch (e: ClassCastException) {

            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val parentFragment = this.parentFragment!!
        onAttachToParentFragment(parentFragment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_barcode_display, container, false)

        rootView.findViewById<Button>(R.id.scan_button).setOnClickListener( this)

        return rootView
    }

    override fun onClick(view: View) {
        myScannerCallback.startNewScan()
    }

    /**
     * Needs onCreateView to have run, since rootView is lateinit; the view is made visible again
     * because startNewScan hides it.
     */
    fun setResult(result: String) {
        rootView.findViewById<TextView>(R.id.barcode_code).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.barcode_code).text = result
    }

    companion object {

        fun newInstance(): BarcodeDisplayFragment {
            return BarcodeDisplayFragment()
        }
    }
}
