/*
 * Runs a swipeable onboarding flow of three real pages plus a blank fourth page whose arrival
 * closes the screen. The pager's scroll callback drives it all: it cross-fades three Lottie phone
 * views and switches the button text. On the last real page it also slides the button, dots and
 * status-bar tint away as the blank page comes in. startStopAnimation plays only the current
 * page's phone and pauses the others, and it is also called from onResume, onPause and the
 * asset-load callback. Reaching page 3 calls setPreferenceToViewed, which may post the viewed
 * state to the server before finishing.
 */
package com.evvonia.nativeandroid.activities_on_boarding

import android.annotation.SuppressLint
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_on_boarding.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OnBoardingActivity : EvvoniaActivity() {

    private lateinit var onBoardingFragmentAdapter: OnBoardingFragmentAdapter
    /**
     * Set once the first phone's composition has loaded from assets; until then startStopAnimation
     * never plays or pauses lottie_phone1.
     */
    private var animation1_ready = false
    /**
     * Status-bar colour loaded near the end of init; its alpha is faded out as page 2 scrolls
     * away.
     */
    private var skyBlue = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding)
    }

    /**
     * Setup waits for onPostCreate, so the layout set in onCreate is already in place.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        // Screen width in pixels, used on page 2 to slide the button and dots sideways in step
        // with the page offset.
        val width_of_screen = size.x.toFloat()

        onBoardingFragmentAdapter = OnBoardingFragmentAdapter(supportFragmentManager)
        onBoarding_viewPager.adapter = onBoardingFragmentAdapter
        // With autoRefresh set to true, one dot tab is made for each of the adapter's four pages.
        onBoarding_tabLayout.setupWithViewPager(onBoarding_viewPager, true)

        // remove last dot tab (of fourth step)
        onBoarding_tabLayout.removeTabAt(3)
        onBoarding_viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Pages 0-2 each drive one phone animation; reaching the empty page 3 ends the onboarding

            override fun onPageScrolled(i: Int, position_offset: Float, position_offset_px: Int) {
                // i is the left-hand visible page and position_offset runs from 0 to 1 as the next
                // page slides in; an offset of exactly 0 means the page has settled.
                when (i) {
                    0 -> {
                        // Phone 2 fades in as page 1 slides over it, so an offset of 0.4 gives an
                        // alpha of 0.4.
                        lottie_phone2.alpha = position_offset
                        lottie_phone3.alpha = 0.0F
                        if (position_offset == 0.0F) {
                            startStopAnimation(0)
                            progress_textView.text = getString(R.string.HC_NEXT)
                            onBoarding_layout.alpha = 1 - position_offset
                        } else {
                            // While a page is mid-scroll, all animations pause; 3 falls into the
                            // catch-all case.
                            startStopAnimation(3)
                        }
                    }
                    1 -> {
                        lottie_phone3.alpha = position_offset
                        if (position_offset == 0.0F) {
                            startStopAnimation(1)
                            progress_textView.text = getString(R.string.HC_NEXT)
                            onBoarding_layout.alpha = 1 - position_offset
                        } else {
                            startStopAnimation(3)
                        }
                    }
                    2 -> {
                        if (position_offset == 0.0f) {
                            startStopAnimation(2)
                            progress_textView.text = getString(R.string.HC_DONE)
                            onBoarding_layout.alpha = 1 - position_offset
                        } else {
                            startStopAnimation(3)
                        }
                        // For example, a width of 1080 and an offset of 0.25 give a shift of -270
                        // px, a colour alpha of 191 and a layout alpha of 0.75.
                        val shift_distance = -1 * width_of_screen * position_offset
                        val posOffset = position_offset.toDouble()
                        if (posOffset >= 0.0 && posOffset < 1.0) {
                            val alpha = 255 * (1 - position_offset)
                            onBoarding_layout.alpha = 1 - position_offset
                            window.statusBarColor = ColorUtils
                                .setAlphaComponent(skyBlue, alpha.toInt())
                            progress_textView.translationX = shift_distance
                            onBoarding_tabLayout.translationX = shift_distance
                            if (posOffset in 0.0..0.5) {
                                // The phones drop 4000 px per unit of offset, so 0.25 gives 1000;
                                // they reach 2000 at halfway and are held at 2000 beyond it.
                                lottie_phones.translationY = 2f * position_offset * 2000
                            } else if (posOffset > 0.5) {
                                lottie_phones.translationY = 2000f
                            }
                        }
                    }
                    // Showing the blank page ends the onboarding.
                    3 -> setPreferenceToViewed()
                }
            }

            // Final alphas are set when a page is chosen, so the phone layers match even if no
            // further scroll callbacks come; lottie_phone1 is never faded here.
            override fun onPageSelected(i: Int) {
                when (i) {
                    0 -> {
                        lottie_phone2.alpha = 0.0f
                        lottie_phone3.alpha = 0.0f
                    }
                    1 -> {
                        lottie_phone2.alpha = 1.0f
                        lottie_phone3.alpha = 0.0f
                    }
                    2 -> {
                        lottie_phone3.alpha = 1.0f
                    }
                }
            }

            override fun onPageScrollStateChanged(i: Int) {
            }

        })

        // Only the first phone's animation is loaded here, asynchronously; once it is ready, the
        // placeholder is hidden and the animation plays if page 0 is current.
        LottieCompositionFactory
            .fromAsset(this, "onboarding_bookmark.json")
            .addListener { result: LottieComposition? ->
                if (result != null) {
                    lottie_phone1.setComposition(result)
                    onboarding_placeholder.visibility = View.GONE
                    animation1_ready = true
                    startStopAnimation(onBoarding_viewPager.currentItem)
                }
            }

        // Tapping on page 2 moves to the blank page, which leads to the finish path through
        // onPageScrolled.
        progress_textView.setOnClickListener { onBoarding_viewPager.currentItem = onBoarding_viewPager.currentItem + 1 }

        skyBlue = ContextCompat.getColor(this, R.color.Blue_20)

        // disabling clicking on dots
        val tabStrip = onBoarding_tabLayout.getChildAt(0) as LinearLayout

        // The TabLayout's first child is the strip of dot views; consuming every touch on them
        // leaves swiping or the button as the only ways to change page.
        for (i in 0 until tabStrip.childCount) {
            tabStrip.getChildAt(i).setOnTouchListener { _, _ -> true }
        }

    }

    private fun setPreferenceToViewed() {
        // The server is told only when the session is not impersonating and devShowOnBoarding is
        // off; either way the screen still finishes.
        if (!appInstance!!.session!!.impersonating && !myPrefs.devShowOnBoarding) {
            val body = HashMap<String, String>()
            body["os"] = "Android"
            body["version"] = EvvoniaConfig.ON_BOARDING_VERSION.toString()

            // The local session flag is cleared before the request is sent and whatever its
            // outcome.
            appInstance!!.session!!.showOnBoarding = false
            RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.POST_ON_BOARDING)
                .create(RetrofitInterfaces::class.java)
                .updateOnBoarding(appInstance!!.session!!.token, body)
                .enqueue(object : Callback<Void?> {
                    override fun onResponse(
                        call: Call<Void?>,
                        response: Response<Void?>
                    ) {
                        // Any status other than 200 is logged with its code; the session is
                        // checked for null again because this callback runs later.
                        if(response.code() != 200) {
                            if(appInstance?.session != null) LOGGER.fabricFailedApi("POST_ON_BOARDING", response.code().toString(), appInstance!!.session!!.userId)
                        }
                    }

                    override fun onFailure(call: Call<Void?>, t: Throwable?) {
                        // On a network failure the throwable's message is logged, or 999 when it
                        // has none.
                        if(appInstance?.session != null) LOGGER.fabricFailedApi("POST_ON_BOARDING", t?.message ?: "999", appInstance!!.session!!.userId)
                    }
                })
        }
        finish()
    }

    /**
     * Plays only the phone for the given page and pauses the other two; any value outside 0–2
     * pauses all three. The isAnimating checks keep a running animation from being restarted.
     */
    private fun startStopAnimation(animation_to_start: Int) {
        when (animation_to_start) {
            0 -> {
                if (animation1_ready && !lottie_phone1.isAnimating) lottie_phone1.playAnimation()
                if (lottie_phone2.isAnimating) lottie_phone2.pauseAnimation()
                if (lottie_phone3.isAnimating) lottie_phone3.pauseAnimation()
            }
            1 -> {
                if (animation1_ready && lottie_phone1.isAnimating) lottie_phone1.pauseAnimation()
                if (!lottie_phone2.isAnimating) lottie_phone2.playAnimation()
                if (lottie_phone3.isAnimating) lottie_phone3.pauseAnimation()
            }
            2 -> {
                if (animation1_ready && lottie_phone1.isAnimating) lottie_phone1.pauseAnimation()
                if (lottie_phone2.isAnimating) lottie_phone2.pauseAnimation()
                if (!lottie_phone3.isAnimating) lottie_phone3.playAnimation()
            }
            else -> {
                if (animation1_ready && lottie_phone1.isAnimating) lottie_phone1.pauseAnimation()
                if (lottie_phone2.isAnimating) lottie_phone2.pauseAnimation()
                if (lottie_phone3.isAnimating) lottie_phone3.pauseAnimation()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        startStopAnimation(onBoarding_viewPager.currentItem)
    }

    override fun onPause() {
        // Pauses everything before the activity leaves the foreground; onResume restarts the
        // current page's animation.
        startStopAnimation(3)
        super.onPause()
    }

    override fun onBackPressed() {
        // Back steps to the previous page and does nothing on the first page.
        val cur_item = onBoarding_viewPager.currentItem
        if (cur_item > 0) onBoarding_viewPager.currentItem = cur_item - 1
        // otherwise nothing
    }
}
