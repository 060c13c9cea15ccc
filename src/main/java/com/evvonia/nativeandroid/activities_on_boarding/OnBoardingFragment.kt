/*
 * Shows one onboarding page whose header, description and image depend on the page number passed
 * in its arguments. newInstance stores the number in a Bundle, onCreate reads it back, and
 * onViewCreated fills the views once they exist. Page 3 hides its content, which gives the
 * activity a blank last page.
 */
package com.evvonia.nativeandroid.activities_on_boarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER

import kotlinx.android.synthetic.main.fragment_on_boarding.view.*

private const val PAGE_NUMBER = "PAGE_NUMBER"

class OnBoardingFragment : Fragment() {

    /**
     * Stays 0 when no arguments were set.
     */
    private var pageNumber = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pageNumber = it.getInt(PAGE_NUMBER)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_on_boarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because setByCase reads its views through
        // requireView().
        setByCase()
    }

    private fun setByCase() {
        // These blank defaults remain for page 3 and for any number outside 0–3.
        var header = ""
        var description = ""
        var image = 0


        when (pageNumber) {
            0 -> {
                header = getString(R.string.HC_BOOKMARK_AN_APP)
                description = getString(R.string.HC_GO_DIRECTLY_TO_AN_APP)
                image = R.drawable.ic_bookmark_onboarding
                // The padding is converted from dp so the image inset scales with screen density:
                // 16 dp here, 12 dp on page 1, and the layout's own padding on page 2.
                val padding = GlobalUI.getPixelsFromDp(16f).toInt()
                LOGGER.logInformation("PADDING", padding.toString())
                requireView().header_imageView.setPadding(padding, padding, padding, padding)
            }
            1 -> {
                header = getString(R.string.HC_UPLOAD_PROFILE_PICTURE)
                description = getString(R.string.HC_SET_PROFILE_PICTURE_FOR_EVVONIA)
                image = R.drawable.onboarding_user
                val padding = GlobalUI.getPixelsFromDp(12f).toInt()
                LOGGER.logInformation("PADDING", padding.toString())
                requireView().header_imageView.setPadding(padding, padding, padding, padding)
            }
            2 -> {
                header = getString(R.string.HC_GET_THE_MOST_OUT_OF_EVVONIA)
                description = getString(R.string.HC_EVVONIA_LEARN_FEATURES_MOBILE_APP)
                image = R.drawable.ic_evvonia_learn_onboarding
            }
            3 -> {
                requireView().fragment_parent.visibility = View.INVISIBLE
            }
        }

        // The views are set once after the when, so each branch only chooses values.
        requireView().header_imageView.setImageResource(image)
        requireView().header_textView.text = header
        requireView().description_textView.text = description
    }

    companion object {
        @JvmStatic
        fun newInstance(page: Int) =
            OnBoardingFragment().apply {
                // Keeping the page number in the arguments Bundle lets it be restored when the
                // fragment is recreated.
                arguments = Bundle().apply {
                    putInt(PAGE_NUMBER, page)
                }
            }
    }
}
