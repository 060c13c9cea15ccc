/*
 * Reuses one list screen for three pickers, chosen by the "INTENT_CASE" extra: countries, hotels,
 * or otherwise languages. The chosen helper is attached to listView, and the toolbar title is set
 * to match. On leaving, any request held by the language adapter or the property helper is
 * cancelled.
 */
package com.evvonia.nativeandroid.activities_settings

import android.os.Bundle
import android.widget.ImageButton
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.LocaleListAdapter
import com.evvonia.nativeandroid.helpers.MyPhoneNumberListHelper
import com.evvonia.nativeandroid.helpers.PropertyListHelper
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.EvvoniaActivity
import kotlinx.android.synthetic.main.activity_settings_list.*

class DefaultListActivity : EvvoniaActivity() {

  // At most one of these is set, by setByType. Both stay null for "COUNTRY" because the country
  // helper is not kept.
  private var localeListAdapter: LocaleListAdapter? = null
  private var propertyListHelper: PropertyListHelper? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings_list)
  }//onCreate

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    init()
  }//onPostCreate

  private fun init() {
    // When the extra is absent, nothing is attached, so the list stays empty and the title keeps
    // its layout text.
    intent.getStringExtra("INTENT_CASE")?.let { setByType(it) }

    findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener {
      GlobalUI.defaultVibrate(this)
      onBackPressed()
    }
  }//init

  private fun setByType(type: String) {
    // Any value other than "COUNTRY" or "HOTELS" falls through to the language list. This includes
    // "FLAG", which SettingsActivity sends.
    when (type) {
      "COUNTRY" -> {
        // "SELECTED" defaults to 1 when the caller does not pass it.
        MyPhoneNumberListHelper(this, listView, intent.getIntExtra("SELECTED", 1))
        toolbarText_textView.text = getString(R.string.HC_COUNTRY)
      }
      "HOTELS" -> {
        propertyListHelper = PropertyListHelper(this, listView)
        toolbarText_textView.text = getString(R.string.HC_HOTEL)
      }
      else -> {
        localeListAdapter = LocaleListAdapter(this, listView)
        toolbarText_textView.text = getString(R.string.HC_LANGUAGE)
      }
    }//when
  }//setByType

  // Pending calls are cancelled before the screen closes. Helpers that were never created are
  // skipped by the safe calls.
  override fun onBackPressed() {
    localeListAdapter?.let { if (it.call != null) it.call?.cancel() }
    propertyListHelper?.let { if (it.evvoniaApiCall != null) it.evvoniaApiCall?.cancel() }
    super.onBackPressed()
  }//onBackPressed

}//DefaultListActivity
