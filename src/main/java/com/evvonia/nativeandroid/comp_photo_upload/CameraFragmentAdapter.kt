package com.evvonia.nativeandroid.comp_photo_upload

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.evvonia.nativeandroid.R

/**
 * Two fixed pages: position 0 is the gallery and every other position is the camera. Both
 * fragments are built once here and returned on every getItem call; instantiateItem points the
 * fields at the pages the pager shows, which after a recreation are the restored ones.
 */
class CameraFragmentAdapter(private val context: Context, fm: FragmentManager, currentProfileUrl: String) : FragmentPagerAdapter(fm) {

    var galleryFragment: GalleryFragment = GalleryFragment.newInstance(currentProfileUrl)
    var cameraShooterFragment: CameraShooterFragment = CameraShooterFragment.newInstance()

    override fun getItem(position: Int): Fragment {
        return if (position == 0)
            galleryFragment
        else
            cameraShooterFragment
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        if (position == 0)
            galleryFragment = fragment as GalleryFragment
        else
            cameraShooterFragment = fragment as CameraShooterFragment
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == 0)
            context.getString(R.string.CAMREA_gallery)
        else
            context.getString(R.string.CAMERA_camera)
    }

    /**
     * Fixed at 2, matching the two branches in getItem and getPageTitle.
     */
    override fun getCount(): Int {
        return 2
    }
}
