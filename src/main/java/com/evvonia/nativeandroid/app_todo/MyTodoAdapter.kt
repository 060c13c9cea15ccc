package com.evvonia.nativeandroid.app_todo

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.app_webview.EvvoniaFullWebViewActivity
import com.evvonia.nativeandroid.models.ToDo
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.TodoConfig
import java.util.Random

class MyTodoAdapter(private var toDos: ArrayList<Any>, private val context: Context) : RecyclerView.Adapter<MyTodoAdapter.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {
    private var expandedView: View? = null
    private val lightBlue = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.Blue_10))
    private val lightRed = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.Red_00))
    private val darkRed = ContextCompat.getColor(context, R.color.Red_30)
    private val darkBlue = ContextCompat.getColor(context, R.color.Blue_20)

    /**
     * dateColors is captured when the holder is created, before any binding recolours the date, so
     * style 0 can undo a blue or red style left on a recycled row.
     */
    class ViewHolder(var listItem: LinearLayout) : RecyclerView.ViewHolder(listItem) {
        // The layout's own date text colours, restored for the plain style.
        val dateColors: ColorStateList = listItem.findViewById<TextView>(R.id.date_textView).textColors
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyTodoAdapter.ViewHolder {
        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_todo, parent, false) as LinearLayout
        return MyTodoAdapter.ViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val todo = toDos[position] as ToDo

        holder.listItem.tag = position
        holder.itemView.setOnClickListener(this)
        holder.itemView.setOnLongClickListener(this)

        holder.listItem.findViewById<TextView>(R.id.date_textView).text = todo.getFormattedTime(context.applicationContext)
        holder.listItem.findViewById<TextView>(R.id.title_textView).text = todo.title
        holder.listItem.findViewById<TextView>(R.id.description_textView).text = todo.description
        // Collapsed on every bind so a recycled row does not show the details panel of the item it
        // held before.
        holder.listItem.findViewById<LinearLayout>(R.id.expanded_view).visibility = View.GONE


        // nextInt(3) gives 0, 1 or 2 and is drawn afresh at each bind, so one item can show a
        // different date style after scrolling away and back.
        when (Random().nextInt(3)) {
            0 -> {
                holder.listItem.findViewById<LinearLayout>(R.id.date_view).backgroundTintList = null
                holder.listItem.findViewById<TextView>(R.id.date_textView).setTextColor(holder.dateColors)
                holder.listItem.findViewById<ImageView>(R.id.dateIcon_imageView).visibility = View.GONE
            }
            1 -> {
                holder.listItem.findViewById<LinearLayout>(R.id.date_view).backgroundTintList = lightBlue
                holder.listItem.findViewById<TextView>(R.id.date_textView).setTextColor(darkBlue)
                holder.listItem.findViewById<ImageView>(R.id.dateIcon_imageView).visibility = View.GONE
            }
            2 -> {
                holder.listItem.findViewById<LinearLayout>(R.id.date_view).backgroundTintList = lightRed
                holder.listItem.findViewById<TextView>(R.id.date_textView).setTextColor(darkRed)
                holder.listItem.findViewById<ImageView>(R.id.dateIcon_imageView).visibility = View.VISIBLE
                holder.listItem.findViewById<ImageView>(R.id.dateIcon_imageView).setImageResource(R.drawable.ic_alarm)
            }
        }

        // Categories other than 1, 6 and 8 get the layout's default icon.
        when (todo.category) {
            TodoConfig.CATEGORY_TASKS -> {
                holder.listItem.findViewById<ImageView>(R.id.icon1_imageView).setImageResource(R.drawable.task_task)
            }
            TodoConfig.CATEGORY_REQUEST -> {
                holder.listItem.findViewById<ImageView>(R.id.icon1_imageView).setImageResource(R.drawable.task_requests)
            }
            TodoConfig.CATEGORY_WORK_ORDER -> {
                holder.listItem.findViewById<ImageView>(R.id.icon1_imageView).setImageResource(R.drawable.task_workorder)
            }
            else -> {
                holder.listItem.findViewById<ImageView>(R.id.icon1_imageView).setImageResource(R.drawable.task_task)
            }
        }

    }

    override fun getItemCount() = toDos.size

    /**
     * Only swaps the list reference; the caller has to notify the adapter for the rows and item
     * count to refresh.
     */
    internal fun updateToDos(newData:ArrayList<Any>){
        this.toDos = newData
    }

    override fun onClick(view: View) {
        GlobalUI.defaultVibrate(context)
        expandedView?.findViewById<LinearLayout>(R.id.expanded_view)?.visibility = View.GONE
        val id = (toDos[view.tag as Int] as ToDo).id
        val intent = Intent(context, EvvoniaFullWebViewActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity,
        // such as an application context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("EXT_POST_VAL", "tasks/workorder.php?id=$id")
        context.startActivity(intent)
    }

    override fun onLongClick(view: View): Boolean {
        GlobalUI.defaultVibrate(context)
        if(expandedView != null){
            if (view == expandedView){
                // Long-pressing the row already remembered toggles its panel instead of reopening
                // it; isShown is false whenever the panel or any ancestor is hidden.
                view.findViewById<LinearLayout>(R.id.expanded_view).visibility = if (view.findViewById<LinearLayout>(R.id.expanded_view).isShown) View.GONE else View.VISIBLE
                return true
            }
            // A different row was expanded before, so its panel is closed first and only the new
            // row's panel stays open.
            expandedView!!.findViewById<LinearLayout>(R.id.expanded_view).visibility = View.GONE
        }
        view.findViewById<LinearLayout>(R.id.expanded_view).visibility = View.VISIBLE
        expandedView = view
        return true
    }
}
