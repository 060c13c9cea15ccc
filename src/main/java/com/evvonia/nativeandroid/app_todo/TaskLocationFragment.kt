/*
 * Presents a fixed list of five location choices and reports the user's pick to the hosting
 * activity. The host must implement OnLocationFragmentInteractionListener, which onAttach checks.
 * Tapping a row highlights it and sends that row's value code with back=false, while the close
 * button sends null with back=true. LocationAdapter renders each TaskLocations entry's display
 * label into the row layout.
 */
package com.evvonia.nativeandroid.app_todo

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.evvonia.nativeandroid.R

class TaskLocationFragment : Fragment(), View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Assigned in onAttach and cleared in onDetach, so it holds the host only while the fragment
     * is attached.
     */
    private var mListenerLocation: OnLocationFragmentInteractionListener? = null
    private var selectedView: TextView? = null
    private lateinit var rootView: View
    /**
     * The order of this list is the ListView position order. onItemClick indexes this same list,
     * so position 1 maps to COMMON_AREAS.
     */
    private val defaultButtons: ArrayList<TaskLocations> = arrayListOf(
        TaskLocations("Guest room", "GUEST_ROOM"),
        TaskLocations("Common areas", "COMMON_AREAS"),
        TaskLocations("Employee areas", "EMPLOYEE_AREAS"),
        TaskLocations("Guest amenities", "GUEST_AMENITIES"),
        TaskLocations("Exterior", "EXTERIOR"))

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing here at attach time means later callbacks can rely on the host being a listener
        // of the right type.
        if (context is OnLocationFragmentInteractionListener)
            mListenerLocation = context
         else throw RuntimeException("$context must implement OnLocationFragmentInteractionListener")

    }

    override fun onDetach() {
        super.onDetach()
        mListenerLocation = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The !! makes a parent container mandatory. attachToRoot is false because the fragment
        // manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_work_order_location, container!!, false)

        rootView.findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener(this)

        rootView.findViewById<ListView>(R.id.location_list).adapter =
                LocationAdapter(context!!, R.layout.component_location_buttons, defaultButtons)
        rootView.findViewById<ListView>(R.id.location_list).onItemClickListener = this

        return rootView
    }

    companion object {

        fun newInstance(): TaskLocationFragment = TaskLocationFragment()
    }

    override fun onClick(view: View) { if (view.id == com.evvonia.R.id.close_imageButton)
            // Reports no location, with the back flag set.
            mListenerLocation!!.onLocationFragmentInteraction(null, true)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        val item = defaultButtons[position]

        Log.i("SWIPE", "CLICKED")

        // Keeps at most one row highlighted: the previously tapped TextView is deselected and
        // reset to gray before the new one is marked green.
        if (selectedView != null) {
            selectedView!!.isSelected = false
            selectedView!!.setTextColor(ContextCompat.getColor(context!!, R.color.Gray_40))
        }

        selectedView = view!!.findViewById(R.id.location_display) as TextView
        selectedView!!.isSelected = true
        selectedView!!.setTextColor(ContextCompat.getColor(context!!, R.color.Green_20))

        // Sends the code rather than the label; for example, tapping "Exterior" reports EXTERIOR.
        mListenerLocation?.onLocationFragmentInteraction(item.value, false)
    }

    interface OnLocationFragmentInteractionListener {

        fun onLocationFragmentInteraction(location: String?, back: Boolean)
    }

    /**
     * display is the label shown in the row, and value is the code passed to the host.
     */
    class TaskLocations(var display: String, var value: String)

    inner class LocationAdapter(internal var context: Context, internal var resource: Int, private var locations: ArrayList<TaskLocations>) :
            ArrayAdapter<TaskLocations>(context, resource, locations) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView: View? = convertView

            // Reuses the recycled row view when the ListView supplies one and inflates a new row
            // only otherwise. Either way, the label is rewritten for this position.
            if (convertView == null) convertView = LayoutInflater.from(context).inflate(resource, parent, false)

            convertView!!.findViewById<TextView>(R.id.location_display).text = locations[position].display

            return convertView
        }
    }
}
