/*
 * Fills in the header of a desk log entry: its body, the poster's name with the post time, the
 * poster's avatar and an optional link to a related complaint. It observes deskLog on the
 * activity-scoped LogEntryViewModel, and each new value rebuilds all of these views through
 * updateDetails. Tapping the complaint row vibrates and opens EvvoniaFullWebViewActivity with a
 * relative page path that carries the complaint id.
 */
package com.evvonia.nativeandroid.app_desk_logs

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.app_webview.EvvoniaFullWebViewActivity
import com.evvonia.nativeandroid.models.DeskLog
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.view_models.LogEntryViewModel

class LogEntryDetailFragment : Fragment() {

    companion object {
        fun getInstance() : LogEntryDetailFragment {
            return LogEntryDetailFragment()
        }
    }

    /**
     * Comes from the activity's ViewModel store in onActivityCreated, so it is the same instance
     * the comments fragment uses.
     */
    private lateinit var viewModel : LogEntryViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_entry_details_section, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(lifecycleActivity!!).get(LogEntryViewModel::class.java)
        // Each emitted log rebuilds the whole header; updateDetails returns early if the view is
        // gone.
        viewModel.deskLog.observe(this, Observer { log -> updateDetails(log) })
    }

    private fun updateDetails(deskLog : DeskLog) {

        val _view = view ?: return

        // The time is lowercased and its spaces removed: a time format giving "4:05 PM" becomes
        // "4:05pm", placed after the medium date and " at ".
        val postDate = DateFormat
            .getMediumDateFormat(_view.context)
            .format(deskLog.post_date)
            .toString() + " at " + DateFormat
            .getTimeFormat(_view.context)
            .format(deskLog.post_date)
            .toLowerCase(GlobalFunctions.locale)
            .replace(" ","")

        // An HTML string: the name is plain text, and the " at <date>" part sits in a font tag
        // colored with the Gray_20 resource value.
        val postByName = "${deskLog.post_by_firstName} ${deskLog.post_by_lastName} " +
                "<font color='${_view.context.getColor(R.color.Gray_20)}'>at $postDate</font>"

        _view.findViewById<TextView>(R.id.body_textView).apply {
            text = deskLog.body
        }
        _view.findViewById<TextView>(R.id.postByInfo_textView).apply {
            // Only API levels above N take the two-argument fromHtml with CSS colors; N and below
            // use the one-argument form.
            text = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
                Html.fromHtml(postByName, Html.FROM_HTML_OPTION_USE_CSS_COLORS) else Html.fromHtml(postByName)
        }

        // Glide shows the circular placeholder while loading, then a half-size thumbnail, then the
        // full avatar, all circle-cropped.
        Glide.with(_view.context).asDrawable()
            .thumbnail(0.5f)
            .apply(RequestOptions.placeholderOf(R.drawable.custom_placeholder_circle))
            .apply(RequestOptions.circleCropTransform())
            .load(deskLog.post_by_img)
            .into(_view.findViewById<ImageView>(R.id.postBy_imageView))

        // Visibility is set on both branches, so a later log without a related complaint hides the
        // row again. The click listener is replaced on each update and uses the log it was created
        // with.
        if (deskLog.related_complaint != null) {
            _view.findViewById<LinearLayout>(R.id.complaints_layout)?.visibility = View.VISIBLE
            _view.findViewById<LinearLayout>(R.id.complaintsView).setOnClickListener {
                GlobalUI.defaultVibrate(_view.context)

                val complaintsHubIntent = Intent(lifecycleActivity!!, EvvoniaFullWebViewActivity::class.java)
                // The complaint id is appended as the id query value of the path passed under the
                // EXT_POST_VAL extra.
                complaintsHubIntent.putExtra("EXT_POST_VAL", "complaints/complaints_view.php?id=${deskLog.related_complaint!!}")
                lifecycleActivity!!.startActivity(complaintsHubIntent)

            }
        } else {
            _view.findViewById<LinearLayout>(R.id.complaints_layout)?.visibility = View.GONE
        }
    }
}
