/*
 * Shows a search box whose erase button is visible only while the box holds text. Tapping erase
 * empties the box, and the close button acts as back. Listeners are attached in onPostCreate,
 * after onCreate has set the layout.
 */
package com.evvonia.nativeandroid.misc_activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : EvvoniaActivity(), View.OnClickListener, TextWatcher {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        searchErase_imageView.setOnClickListener(this)
        close_imageButton.setOnClickListener(this)
        search_editText.addTextChangedListener(this)
    }

    // Every tap vibrates first, whichever view was tapped.
    override fun onClick(view: View) {
        GlobalUI.defaultVibrate(this)

        when(view.id) {
            R.id.close_imageButton -> {
                onBackPressed() //closing activity - back to previous activity
            }

            R.id.searchErase_imageView -> {
                // Clearing fires afterTextChanged with empty text, which hides the erase button
                // itself.
                search_editText.editableText.clear() //clear edit text view contents
            }
        }
    }

    //if the string length is zero we hide the x button
    override fun afterTextChanged(editable: Editable) {
        searchErase_imageView.visibility = if (editable.isEmpty()) View.INVISIBLE else View.VISIBLE
    }

    // Only afterTextChanged does any work; these two TextWatcher methods must exist but are left
    // empty.
    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
}
