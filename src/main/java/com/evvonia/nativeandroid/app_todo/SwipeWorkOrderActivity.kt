/*
 * Runs a two-step work order flow in a ViewPager: a location page first, then a selection page
 * that appears once a location is chosen. The location and selection fragments report back through
 * the two listener methods. Those methods add or rebuild the second page on the shared
 * SwipeWorkOrderFragmentAdapter and move between pages. Back steps one page left and, on the first
 * page, asks for confirmation before finishing.
 */
package com.evvonia.nativeandroid.app_todo

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.EvvoniaActivity

class SwipeWorkOrderActivity : EvvoniaActivity(),
    TaskLocationFragment.OnLocationFragmentInteractionListener,
    TaskSelectionFragment.OnSelectionFragmentInteractionListener{


    /**
     * Null until the first forward choice; it separates the first choice, which adds the second
     * page, from a changed one, which only rebuilds it.
     */
    private var selectedLocation:String? = null

    private lateinit var swipeWorkOrderAdapter: SwipeWorkOrderFragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.component_blank_fragment_view_pager)
        window.statusBarColor = ContextCompat.getColor(this, R.color.Yellow_40)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate, so the ViewPager from setContentView exists when init looks it up.
        init()
    }

    private fun init(){
        appInstance = application as AppInstance
        swipeWorkOrderAdapter = SwipeWorkOrderFragmentAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.landingFragment_viewPager).adapter = swipeWorkOrderAdapter
    }

    override fun onLocationFragmentInteraction(location: String?, back: Boolean) {
        GlobalUI.defaultVibrate(this)
        if(!back) {
            if (selectedLocation == null) {
                //First time
                swipeWorkOrderAdapter.setTaskSelectionFragment(location)
                // Raising the count from 1 to 2 is what makes getItem ask for position 1, so the
                // selection fragment has to be set first.
                swipeWorkOrderAdapter.fragmentCount += 1
                swipeWorkOrderAdapter.notifyDataSetChanged()
            } else if (selectedLocation != location){
                swipeWorkOrderAdapter.setTaskSelectionFragment(location)
                swipeWorkOrderAdapter.notifyDataSetChanged()
            }
            selectedLocation = location
            // fragmentCount is 2 here, one past the last index, and ViewPager clamps it to page 1.
            // Choosing the same location again skips the rebuild and only moves there.
            findViewById<ViewPager>(R.id.landingFragment_viewPager)
                .setCurrentItem(swipeWorkOrderAdapter.fragmentCount)
        } else {
            onBackPressed()
        }
    }

    /**
     * The room value is not used; only a back request moves the pager one page left.
     */
    override fun onSelectionFragmentInteraction(room: String?, back: Boolean) {
        GlobalUI.defaultVibrate(this)
        if(back){
            findViewById<ViewPager>(R.id.landingFragment_viewPager).apply {
                currentItem -= 1
            }
        }
    }


    override fun onBackPressed() {
        val currentFragment = findViewById<ViewPager>(R.id.landingFragment_viewPager).currentItem
        if(currentFragment > 0) findViewById<ViewPager>(R.id.landingFragment_viewPager).apply {
            currentItem -= 1
        } else showExitConfirmation()
    }

    /**
     * Yes finishes the activity and drops the flow; No only cancels the dialog.
     */
    private fun showExitConfirmation(){
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("Work Order")
        alertDialogBuilder
            .setMessage("Are you sure you want to exit? You will lose all your progress.").setCancelable(true)
            .setIcon(R.drawable.task_workorder)
            .setPositiveButton(getString(R.string.HC_YES)) { _, _ ->
                GlobalUI.defaultVibrate(this)
                this.finish()
            }
            .setNegativeButton(getString(R.string.HC_NO)) { di, _ ->
                // if this button is clicked, just close
                // the dialog box and do nothing
                GlobalUI.defaultVibrate(this)
                di.cancel()
            }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }
}
