/*
 * Hosts a two-tab pager (gallery and camera) and keeps the gallery page in step with the device's
 * external image store. On creation it restores the app session from saved state if the
 * application lost it, then builds the adapter from the session's profile image URL. The gallery
 * page calls registerObservable once it is ready. That sets a flag and registers a content
 * observer whose changes make the gallery refresh its photo adapter. onStop unregisters and clears
 * the observer, onResume registers it again only after the gallery has reported ready, and the
 * camera page calls showCameraResult to jump back to the gallery tab.
 */
package com.evvonia.nativeandroid.comp_photo_upload

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.LocaleSettings

class CameraMainActivity : AppCompatActivity(), GalleryFragment.RegisterObservable {

    private var cameraAdapter: CameraFragmentAdapter? = null
    private var galleryReady: Boolean = false
    private val externalURL = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    private var galleryTab: TabLayout.Tab? = null
    var appInstance: AppInstance? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_main)
        // The session is rebuilt only when the application has none and a saved copy exists; init
        // dereferences the session with !!, so it must be non-null by then.
        val userObjectString = savedInstanceState?.getString(EvvoniaConfig.USER_KEY)
        appInstance = application as AppInstance
        if (appInstance!!.session == null && userObjectString != null) {
            appInstance!!.restoreSession(userObjectString)
            appInstance!!.session!!.refreshActivity = true
        }
        init()
    }

    private fun init() {
        findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener { onBackPressed() }

        cameraAdapter = CameraFragmentAdapter(this, supportFragmentManager,
            appInstance!!.session!!.profileImageUrl
        )

        findViewById<ViewPager>(R.id.view_pager).adapter = cameraAdapter
        findViewById<TabLayout>(R.id.bottom_tabs).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))

        galleryTab = findViewById<TabLayout>(R.id.bottom_tabs).getTabAt(0)
    }

    override fun registerObservable() {
        galleryReady = true

        val handler = Handler()
        // Handler() binds to the calling thread's looper, so onChange is delivered on that thread.
        contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                cameraAdapter!!.galleryFragment.updatePhotoAdapter()
                super.onChange(selfChange, uri)
            }
        }

        // notifyForDescendants is true, so changes to individual image URIs under the collection
        // also fire onChange.
        contentResolver.registerContentObserver(
            externalURL,
            true,
            contentObserver!!
        )
    }

    override fun onResume() {
        super.onResume()
        // The null check keeps a second observer from being registered while one is still live.
        if (galleryReady && contentObserver == null)
            registerObservable()
    }

    override fun onStop() {
        super.onStop()
        if (contentObserver != null) {
            contentResolver.unregisterContentObserver(contentObserver!!)
            contentObserver = null
        }
    }

    fun showCameraResult() {
        // runOnUiThread lets a caller on any thread select the tab; galleryTab is the position-0
        // tab captured in init.
        runOnUiThread { galleryTab!!.select() }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.getNewContext(newBase))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (appInstance != null)
            // Stores the user object string that onCreate reads back to restore the session after
            // recreation.
            outState.putString(EvvoniaConfig.USER_KEY, appInstance!!.getUserObjectString())
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Held in the companion, so one observer slot is shared by every instance of this
         * activity, and any instance's onStop clears it.
         */
        private var contentObserver: ContentObserver? = null
    }
}
