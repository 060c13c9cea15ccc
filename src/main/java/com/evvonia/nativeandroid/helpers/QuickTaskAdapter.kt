/*
 * Array adapter that draws each QuickAction as a row with its icon and its name text, both looked
 * up by resource id.
 */
package com.evvonia.nativeandroid.helpers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.QuickAction

class QuickTaskAdapter(context: Context,private val resource: Int, private val quickActions: ArrayList<QuickAction>) : ArrayAdapter<QuickAction>(context, resource, quickActions) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when given; every field is set on each call, so a recycled row never
        // keeps the previous action's icon or text.
        val rowView = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        val currentItem = quickActions[position]
        rowView.findViewById<ImageView>(R.id.icon_imageView).setImageResource(currentItem.resourceId)
        rowView.findViewById<TextView>(R.id.description_textView).text = context.applicationContext.getText(currentItem.nameId)

        return rowView
    }
}
