/*
 * Shows a full-screen, horizontally paged gallery of the image URI strings passed in the launching
 * intent, opening on a requested position. init sets up a horizontal LinearLayoutManager and hands
 * the URIs, theme colour and display size to GalleryWithDotsAdapter. It adds a spacing decoration
 * and a PagerSnapHelper so each swipe settles on exactly one image. The close button leaves
 * through onBackPressed after a vibration.
 */
package com.evvonia.nativeandroid.app_todo

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.GalleryPagerDecoration
import com.evvonia.nativeandroid.helpers.GalleryWithDotsAdapter
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.EvvoniaActivity

class TodoFullScreenImageActivity : EvvoniaActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)
    }

    /**
     * init runs here, after onCreate's setContentView, so every findViewById inside it finds an
     * inflated view.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val context: Context = this
        // Missing extras fall back to R.color.Green_20 for the colour and 0 for the start
        // position.
        val themeColor = intent.getIntExtra("GALLERY_COLOR", ContextCompat.getColor(context, R.color.Green_20))
        val position = intent.getIntExtra("GALLERY_POSITION", 0)
        val uriStrings = intent.getStringArrayListExtra("GALLERY_URIS")
        findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ellipsis_imageButton).setOnClickListener(this)
        // The full display height and width in pixels are passed on to the adapter.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val layoutManager = LinearLayoutManager(applicationContext, RecyclerView.HORIZONTAL, false)
        layoutManager.isSmoothScrollbarEnabled = true
        // Setting the position before the layout manager is attached makes the first layout open
        // directly on that item rather than scrolling to it.
        layoutManager.scrollToPosition(position)
        findViewById<RecyclerView>(R.id.gallery_recyclerView).isHorizontalScrollBarEnabled = false
        findViewById<RecyclerView>(R.id.gallery_recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.gallery_recyclerView).layoutManager = layoutManager

        val adapter = GalleryWithDotsAdapter(context, uriStrings, R.layout.component_gallery_full_screen, themeColor, displayMetrics.heightPixels, displayMetrics.widthPixels, false)
        findViewById<RecyclerView>(R.id.gallery_recyclerView).adapter = adapter

        // 5 dp becomes pixels for the current density, e.g. 10 px at density 2.0, and is used as
        // the GalleryPagerDecoration spacing.
        val dps = 5.0f
        val r = resources
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dps,
            r.displayMetrics
        )

        findViewById<RecyclerView>(R.id.gallery_recyclerView).addItemDecoration(GalleryPagerDecoration(px))
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.gallery_recyclerView))
    }

    /**
     * Each click vibrates before its view id is matched.
     */
    override fun onClick(view: View) {
        GlobalUI.defaultVibrate(this)
        val id = view.id
        when (id) {
            com.evvonia.R.id.close_imageButton -> {
                onBackPressed()
            }
        }
    }
}
