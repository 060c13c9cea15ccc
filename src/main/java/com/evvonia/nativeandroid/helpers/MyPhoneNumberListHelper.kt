/*
 * Fills a ListView with every country row read from the app database and turns a tap into the
 * Activity's result. The constructor loads the rows on a background thread, then switches to the
 * UI thread to attach the adapter and click listener, so taps can only arrive after dbCountries is
 * set. A tap moves the check mark to the tapped row, serializes that country to JSON and finishes
 * the Activity with it under the "COUNTRY" extra.
 */
package com.evvonia.nativeandroid.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.GsonBuilder
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.database.AppDatabase
import com.evvonia.nativeandroid.database.dbo.CountryDBO
import com.evvonia.nativeandroid.utils.GlobalUI

internal class MyPhoneNumberListHelper(private val context: Context, private val myList: ListView, private val selected: Int) : AdapterView.OnItemClickListener {
    private val activity: Activity = context as Activity
    /**
     * Assigned only on the background thread in init; the click listener is attached after this
     * assignment, so clicks never see it unset.
     */
    private lateinit var dbCountries: ArrayList<CountryDBO>

    private fun setAllCountriesFromDatabase() {
        val appDatabase = AppDatabase.getAppDatabase(context.applicationContext)
        dbCountries = appDatabase.countryDao().getAll() as ArrayList<CountryDBO>
        appDatabase.close()
    }

    init {
        // Countries are read off the UI thread, then the list is filled on it
        Thread {
            setAllCountriesFromDatabase()
            activity.runOnUiThread {
                myList.adapter = PhoneCountryAdapter(R.layout.list_item_country_code, dbCountries, selected)
                myList.onItemClickListener = this@MyPhoneNumberListHelper
                // Scrolls so the chosen index sits two rows below the top where possible: a
                // selected value of 10 scrolls to row 8, and 2 or less scrolls to row 0.
                val value = if (selected - 2 > 0) {
                    (selected - 2)
                } else {
                    0
                }
                myList.setSelection(value)
            }
        }.start()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, l: Long) {
        GlobalUI.defaultVibrate(context)
        (0 until parent.count).map {
            parent.getChildAt(it)
        }.filterNotNull().forEach { v ->
            v.findViewById<ImageView>(R.id.check_imageView).visibility = View.INVISIBLE
        }
        view.findViewById<ImageView>(R.id.check_imageView).visibility = View.VISIBLE
        val gson = GsonBuilder().serializeNulls().create()
        // The list position indexes straight into dbCountries, the same list the adapter shows;
        // serializeNulls keeps null fields as explicit JSON nulls.
        val countryJson = gson.toJson(dbCountries[position])
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("COUNTRY", countryJson))
        activity.finish()
    }

    private inner class PhoneCountryAdapter(private val resource: Int, countries: ArrayList<CountryDBO>, private val selected: Int) : ArrayAdapter<CountryDBO>(context, resource, countries) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView: View = convertView ?: LayoutInflater.from(context.applicationContext).inflate(resource, parent, false)
            val currentItem = dbCountries[position]
            val flagImageView: ImageView = rowView.findViewById(R.id.flag_imageView)
            val checkImageView: ImageView =  rowView.findViewById(R.id.check_imageView)
            val countryCodeTextView = rowView.findViewById<TextView>(R.id.country_textView)
            countryCodeTextView.typeface = GlobalUI.getLato(context)

            // Matches selected against the country's id, not its position; both branches set
            // visibility because a recycled row may still show an earlier mark.
            if(selected == currentItem.id){
                checkImageView.visibility = View.VISIBLE
            }else{
                checkImageView.visibility = View.INVISIBLE
            }
            countryCodeTextView.text = "${currentItem.name}  ${currentItem.phoneCallingCode}"
            flagImageView.setImageResource(currentItem.getImageID(context))
            return rowView
        }
    }
}
