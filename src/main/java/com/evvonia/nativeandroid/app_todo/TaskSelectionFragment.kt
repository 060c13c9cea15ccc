/*
 * Shows a list of entries for one category passed in through newInstance arguments. onCreate reads
 * the category, and onCreateView inflates the layout, wires the back button and fills the list
 * through setByCategory. The host must implement OnSelectionFragmentInteractionListener, which
 * onAttach enforces, and the back button reports to it with a null room and back set to true.
 */
package com.evvonia.nativeandroid.app_todo

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.evvonia.nativeandroid.R

/**
 * A simple [Fragment] subclass.
 * Use the [TaskSelectionFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

@Suppress("PrivatePropertyName")
class TaskSelectionFragment : Fragment(), View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set in onAttach and cleared in onDetach so the fragment does not keep a detached host; the
     * safe call in onClick makes clicks a no-op while detached.
     */
    private var mListener : OnSelectionFragmentInteractionListener? = null

    /**
     * "GUEST_ROOM" survives only when there is no arguments bundle; a bundle without the key sets
     * it to "".
     */
    private var LIST_CATEGORY : String = "GUEST_ROOM"

    private lateinit var rootView : View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            LIST_CATEGORY = it.getString(LIST_KEY, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_work_order_selection, container, false)

        rootView.findViewById<ImageButton>(R.id.back_imageButton).setOnClickListener(this)

        setByCategory()

        return rootView
    }

    /**
     * Only the back button registers this listener, so any click means "go back" and carries no
     * room.
     */
    override fun onClick(view: View) {
        mListener?.onSelectionFragmentInteraction(null, true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnSelectionFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    private inner class SelectionAdapter(internal var context: Context, internal var resource : Int, internal var selections : ArrayList<String>) : ArrayAdapter<String>(context, resource, selections) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
            var inflatedView = convertView
            if (inflatedView == null) {
                inflatedView = LayoutInflater.from(context).inflate(resource, parent, false)
            }

            return inflatedView!!
        }
    }

    /**
     * Each of the five known categories yields 100 entries, "Room: 1" to "Room: 100"; any other
     * value, including "", leaves the list empty while the toolbar still shows the raw category
     * string.
     */
    private fun setByCategory(){
        val items = ArrayList<String>()
        when(LIST_CATEGORY) {
            "GUEST_ROOM" -> {
                for(x in 0..99) {
                    items.add("Room: ${x + 1}")
                }
            }
            "EXTERIOR" -> {
                for(x in 0..99) {
                    items.add("Room: ${x + 1}")
                }
            }
            "COMMON_AREAS" -> {
                for(x in 0..99) {
                    items.add("Room: ${x + 1}")
                }
            }
            "GUEST_AMENITIES" -> {
                for(x in 0..99) {
                    items.add("Room: ${x + 1}")
                }
            }
            "EMPLOYEE_AREAS" -> {
                for(x in 0..99) {
                    items.add("Room: ${x + 1}")
                }
            }
        }

        rootView.findViewById<TextView>(R.id.toolbarText_textView).text = LIST_CATEGORY
        // context!! holds here because this runs from onCreateView, after attachment; text1 is the
        // view in the system row layout that receives each string.
        rootView.findViewById<ListView>(R.id.task_listView).adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_expandable_list_item_1, android.R.id.text1, items)
    }

    interface OnSelectionFragmentInteractionListener {
        fun onSelectionFragmentInteraction(room : String?, back : Boolean)
    }

    companion object {
        private val LIST_KEY = "TASK_CATEGORY"

        /**
         * Storing the category in the arguments bundle lets it survive the fragment being
         * recreated, which constructor parameters would not.
         */
        fun newInstance(param1 : String) = TaskSelectionFragment().apply {
            arguments = Bundle().apply {
                putString(LIST_KEY, param1)
            }
        }
    }

}
