/*
 * Base fragment that switches a list screen between loading, content, empty and error states.
 * onCreate takes the host LandingPageActivity and a NestedListViewModel scoped to this fragment.
 * onStart observes the model's STATE, and each change runs handleLoadingStates. That method reads
 * the current list and state and sets the refresh spinner, the Lottie animation, the loading
 * container, the scroll view and the error background. The layout must contain all of these IDs.
 */
package com.evvonia.nativeandroid.views

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.view_models.NestedListViewModel

open class NestedListFragment : Fragment() {

    var landingPageActivity: LandingPageActivity? = null
    lateinit var viewModel : NestedListViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment is hosted by any other activity type.
        landingPageActivity = lifecycleActivity as LandingPageActivity
        // Scoped to this fragment, so the list and state are kept across configuration changes of
        // this fragment.
        viewModel = ViewModelProviders.of(this).get(NestedListViewModel::class.java)
    }

    // A single observer, so observing again on a later start adds no second one.
    protected val stateObserver = Observer<Int> { handleLoadingStates() }

    override fun onStart() {
        super.onStart()
        viewModel.STATE.observe(this, stateObserver)
    }

    fun handleLoadingStates() {
        // Does nothing while the fragment has no view, for example before onCreateView or after
        // the view is destroyed.
        view?.let {
            // list must already hold a value when any state is posted, or this throws.
            val list = viewModel.list.value!!
            if (viewModel.STATE.getValue() != null && viewModel.STATE.getValue() == LoadingState.STATE_LOADING) {
                it.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setRefreshing(true)
                getView()?.findViewById<FrameLayout>(R.id.error_background)!!.setVisibility(View.GONE)

                // With nothing to show yet, the full loading animation and message replace the
                // content; INVISIBLE keeps the scroll view's layout space.
                if (list.isEmpty()){
                    it.findViewById<LottieAnimationView>(R.id.loading_lottie).playAnimation()
                    it.findViewById<TextView>(R.id.loadingState_textView).setText(it.context.getString(R.string.HC_WONDERFUL_THINGS_HAPPENING))
                    it.findViewById<LinearLayout>(R.id.loading_container).setVisibility(View.VISIBLE)
                    it.findViewById<NestedScrollView>(R.id.nestedScrollView).setVisibility(View.INVISIBLE)
                }
                else {
                    // When items are already shown, the animation is frozen at nullStatePosition
                    // and the content stays visible; only the refresh spinner shows progress.
                    it.findViewById<LottieAnimationView>(R.id.loading_lottie).pauseAnimation()
                    it.findViewById<LottieAnimationView>(R.id.loading_lottie).setProgress(viewModel.nullStatePosition)
                    it.findViewById<NestedScrollView>(R.id.nestedScrollView).setVisibility(View.VISIBLE)
                }
            }
            else if (viewModel.STATE.getValue() != null && viewModel.STATE.getValue() == LoadingState.STATE_SUCCESS){

                it.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setRefreshing(false)
                it.findViewById<LottieAnimationView>(R.id.loading_lottie).pauseAnimation()
                it.findViewById<LottieAnimationView>(R.id.loading_lottie).setProgress(viewModel.nullStatePosition)

                // An empty successful result reuses the loading container to show loadingStateText
                // as the empty-state message.
                if (list.isEmpty()) {
                    it.findViewById<TextView>(R.id.loadingState_textView).setText(viewModel.loadingStateText)
                    it.findViewById<LinearLayout>(R.id.loading_container).setVisibility(View.VISIBLE)
                    it.findViewById<NestedScrollView>(R.id.nestedScrollView).setVisibility(View.GONE)
                    getView()?.findViewById<FrameLayout>(R.id.error_background)!!.setVisibility(View.GONE)

                }
                else {
                    getView()?.findViewById<FrameLayout>(R.id.error_background)!!.setVisibility(View.GONE)
                    it.findViewById<LinearLayout>(R.id.loading_container).setVisibility(View.GONE)
                    it.findViewById<NestedScrollView>(R.id.nestedScrollView).setVisibility(View.VISIBLE)
                }

            }
            else if (viewModel.STATE.getValue() != null && viewModel.STATE.getValue() == LoadingState.STATE_ERROR){
                it.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setRefreshing(false)
                it.findViewById<LottieAnimationView>(R.id.loading_lottie).pauseAnimation()
                it.findViewById<LottieAnimationView>(R.id.loading_lottie).setProgress(viewModel.nullStatePosition)

                // With no items the error background replaces the content; with items the old
                // content stays visible.
                if (list.isEmpty()) {

                    getView()?.findViewById<FrameLayout>(R.id.error_background)!!.setVisibility(View.VISIBLE)
                    it.findViewById<NestedScrollView>(R.id.nestedScrollView).setVisibility(View.GONE)
                    it.findViewById<LinearLayout>(R.id.loading_container).setVisibility(View.GONE)

                }
                else {
                    getView()?.findViewById<FrameLayout>(R.id.error_background)!!.setVisibility(View.GONE)
                    it.findViewById<NestedScrollView>(R.id.nestedScrollView).setVisibility(View.VISIBLE)
                    // The snackbar appears only if succeededOnce is true and currentPagination is
                    // 1; otherwise an error with items on screen only stops the spinner. Any other
                    // or null state changes no views.
                    if (viewModel.succeededOnce && viewModel.currentPagination == 1)
                        GlobalUI.customEvvoniaSnackBar(it.context, GlobalUI.COLOR_RED, getView()!!, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
                }

            }
        }
    }


}
