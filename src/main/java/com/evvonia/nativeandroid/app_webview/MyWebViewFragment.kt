/*
 * Hosts a WebView that signs the user into a web app by POSTing session data, and surrounds it
 * with loading, error and offline states. The fragment owns the views and reacts to LiveData from
 * WebFragmentViewModel: webState switches between the spinner, the page and the error view,
 * webProgress drives the progress bar, isNetworkConnected toggles an offline snackbar, and
 * externalAction asks the fragment to log out, reload, open a browser, request camera and storage
 * permission or launch a file chooser. File chooser results come back through onActivityResult and
 * are passed to the Chrome client's filePathCallback. Back presses reach this fragment through the
 * OnFragmentInteraction methods, which let the WebView step back through its history.
 */
package com.evvonia.nativeandroid.app_webview

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.misc_fragments.SwitcherFragment
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.view_models.WebFragmentViewModel
import com.evvonia.nativeandroid.views.CustomViewPager
import com.evvonia.nativeandroid.views.SwipeWebView

import kotlin.math.roundToInt

/**
 * Built through newInstance so its arguments are always set, because onCreate reads them with a
 * non-null assertion.
 */
class MyWebViewFragment : Fragment(), View.OnClickListener,
		OnFragmentInteraction {
	companion object {
		const val TAG = "WEB_VIEW_FRAGMENT"
		private const val PARAM_APP_ID = "APP_ID_KEY"
		private const val PARAM_APP_URL = "APP_URL_KEY"
		private const val PARAM_NESTED = "PARAM_NESTED"
		
		/**
		 * Puts the app id, the optional URL extension and the nested flag into the arguments.
		 * onCreate reads the nested flag, and onViewCreated reads the URL only on first creation.
		 */
		fun newInstance(appID: Int, urlExt: String?, nested: Boolean):
				MyWebViewFragment {
			val fragment = MyWebViewFragment()
			val args = Bundle()
			args.putInt(PARAM_APP_ID, appID)
			args.putString(PARAM_APP_URL, urlExt)
			args.putBoolean(PARAM_NESTED, nested)
			fragment.arguments = args
			return fragment
		}
	}
	
	/**
	 * Scoped to this fragment through ViewModelProviders.of(this), so its LiveData and web clients
	 * outlive a configuration change while the views are rebuilt.
	 */
	lateinit var viewModel: WebFragmentViewModel
	
	/**
	 * Login endpoint made of the environment endpoint from prefs followed by WEB_LOGIN_URL.
	 * loadApp posts to it.
	 */
	private lateinit var evvoniaUrl: String
	private var evvoniaGreen: Int = 0
	
	private lateinit var appInstance: AppInstance
	private var switcherFragment: SwitcherFragment? = null
	//Web Loading URL ANIM AND LOAD ERROR
	
	private val myLoadingSpinnerIds = intArrayOf(R.drawable.ic_loading_icon2,
																							R.drawable.ic_loading_icon3,
																							R.drawable.ic_loading_icon4,
																							R.drawable.ic_loading_icon5,
																							R.drawable.ic_loading_icon)
	
	/**
	 * Flip animator for the loading spinner, assigned in onViewCreated. It stays null until then,
	 * which is why every use of it is a safe call.
	 */
	private var anim: AnimatorSet? = null
	/**
	 * Index into myLoadingSpinnerIds of the next image to show. It is kept between flips and
	 * between loading periods, so a new load resumes the cycle where the last one stopped.
	 */
	private var animationIndex: Int = 0
	private var networkSnackBar: Snackbar? = null
	private lateinit var landingPageActivity: LandingPageActivity
	private var nested: Boolean = false
	
	//LIFECYCLE
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// This setting applies to every WebView in the process, not only to this fragment's.
		WebView.setWebContentsDebuggingEnabled(myPrefs.devEnabled)
		viewModel = ViewModelProviders.of(this).get(WebFragmentViewModel::class.java)
		// The cast throws if the fragment is hosted by any other activity.
		landingPageActivity = this.lifecycleActivity as LandingPageActivity
		//CONFIGURATION
		appInstance = lifecycleActivity!!.application as AppInstance
		evvoniaUrl = "${myPrefs.envEndPoint}${EvvoniaConfig.WEB_LOGIN_URL}"
		
		
		evvoniaGreen = ContextCompat.getColor(context!!, R.color.Green_20)
		val args = arguments!!
		nested = args.getBoolean(PARAM_NESTED)
		
		if (nested) {
			// When nested, the parent fragment must be a SwitcherFragment or this cast throws.
			switcherFragment = parentFragment as SwitcherFragment
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
														savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_webview, container,
														false)
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		//INIT WEB SETTINGS
		view.findViewById<LinearLayout>(R.id.refresh_container).visibility =
			View.VISIBLE
		// Sends the tap to onClick, which reloads the page.
		view.findViewById<LinearLayout>(R.id.refresh_container).setOnClickListener {
			this.onClick(
				it
			)
		}
		val viewPager = landingPageActivity.findViewById<CustomViewPager>(R.id.landingFragment_viewPager)
		val myWebView: SwipeWebView = view.findViewById(R.id.app_webView)
		myWebView.setViewPager(viewPager)
		with(myWebView.settings) {
			javaScriptEnabled = true
			allowFileAccess = true
			domStorageEnabled = true
			cacheMode = WebSettings.LOAD_DEFAULT
		}
		//CUSTOM WEB CLIENT
		viewModel.myWebChromeClient = viewModel.MyWebChromeClient(activity!!)
		myWebView.webViewClient = viewModel.myWebViewClient
		myWebView.webChromeClient = viewModel.myWebChromeClient
		
		myWebView.isVerticalScrollBarEnabled = true
		myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
		
		// The swipe layout's enabled state follows the top flag that the web view reports, so a
		// pull only starts a refresh when that flag is true.
		myWebView.setOnScrollTopListener(object : SwipeWebView.OnWebScrollListener {
			override fun onWebScrollListener(top: Boolean) {
				view.findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isEnabled = top
			}
		})
		val evvoniaNumberTextView = view.findViewById<TextView>(R.id.evvoniaNumber_textView)
		evvoniaNumberTextView.text = "${getString(R.string.HC_WEB_ERROR_CONTACT_SUPPORT)}  +1 (555) 555-0100"
		evvoniaNumberTextView.setOnClickListener(this)
		val swipeLayout = view.findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout)
		//SETUP SWIPE REFRESH LAYOUT
		
		swipeLayout.setColorSchemeResources(R.color.Green_20)
		// The 90 dp pull distance is converted to pixels, so at a density of 2.0 it becomes 180
		// px.
		swipeLayout.setDistanceToTriggerSync(
			TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				90f,
				swipeLayout.resources.displayMetrics
			).roundToInt()
		)
		// The refresh indicator travels from 45 dp to 90 dp. At a density of 3.0 this is 135 px to
		// 270 px.
		swipeLayout.setProgressViewOffset(
			false,
			TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, swipeLayout
					.resources.displayMetrics)
				.roundToInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			90f, swipeLayout.resources.displayMetrics
		)
				.roundToInt()
		)
		// isRefreshing is cleared later by handleWebLoadingStates, when the state reaches success
		// or error.
		swipeLayout.setOnRefreshListener {
			view.findViewById<SwipeWebView>(R.id.app_webView).reload()
		}
		// SETUP LOADING ANIMATION
		val mAnim = AnimatorInflater.loadAnimator(
			view.context,
			R.animator.flip
		) as AnimatorSet
		mAnim.setTarget(view.findViewById<ImageView>(R.id.wv_loadingSpinner))
		mAnim.addListener(object : Animator.AnimatorListener {
			// Reset on each start, so only a cancel made during the current run stops the loop.
			private var cancelled = false
			override fun onAnimationRepeat(animation: Animator) {}
			override fun onAnimationCancel(animation: Animator) {
				cancelled = true
			}
			override fun onAnimationStart(animation: Animator) {
				cancelled = false
			}
			override fun onAnimationEnd(animation: Animator) {
				// Wraps at 5, the size of myLoadingSpinnerIds, so indices run 0 to 4. Each end
				// swaps the spinner image and restarts the flip, giving an endless loop: icon2,
				// icon3, icon4, icon5, icon, then icon2 again. Cancel also ends the flip, and then
				// the loop stays stopped.
				if (cancelled) {
					return
				}
				if (animationIndex == 5) {
					animationIndex = 0
				}
				view.findViewById<ImageView>(R.id.wv_loadingSpinner).setImageResource(myLoadingSpinnerIds[animationIndex])
				animationIndex += 1
				mAnim.start()
			}
		})
		
		// Stored so that handleWebLoadingStates can start the loop and cancel it.
		anim = mAnim
		
		
		//handle BundleData
		if (savedInstanceState == null) {
			// On first creation the page starts with an empty cache and history and is then loaded
			// with a fresh POST. On re-creation the history saved in onSaveInstanceState is
			// restored instead.
			view.findViewById<SwipeWebView>(R.id.app_webView).clearCache(true)
			view.findViewById<SwipeWebView>(R.id.app_webView).clearHistory()
			val appUrl = arguments?.getString(PARAM_APP_URL)
			loadApp(appUrl)
			
		} else {
			
			view.findViewById<SwipeWebView>(R.id.app_webView).restoreState(savedInstanceState)
		}
		
	}
	
	override fun onResume() {
		super.onResume()
		// Reports this screen to analytics on each resume.
		FirebaseAnalytics.getInstance(context!!).setCurrentScreen(lifecycleActivity!!, "WebView", "WebView Fragment")
		// Registers this fragment for back presses each time it resumes. The tag depends on
		// whether it sits inside a SwitcherFragment.
		landingPageActivity.setOnFragmentBackPressedInterface(this, if (nested) "NESTED" else "MESSAGE")
		// Paired with initNetworkCallback(false) in onPause, so network updates are only requested
		// while the fragment is in the foreground.
		viewModel.initNetworkCallback(true)
		// Resumes WebView processing that onPause suspended.
		view?.findViewById<SwipeWebView>(R.id.app_webView)?.onResume()
		
		
	}
	
	
	override fun onStart() {
		super.onStart()
		// The observers are bound to the fragment and stay until it is destroyed, so they are
		// added on the first start only.
		if (viewModel.webState.hasObservers()) {
			return
		}
		// The observers are bound to the fragment rather than to its view, so they can fire while
		// no view exists. The handlers therefore check view for null.
		viewModel.webState.observe(this, Observer { state -> handleWebLoadingStates(state) })
		viewModel.isNetworkConnected.observe(this, Observer {
			handleNetworkState()
		})
		// The animated setProgress(int, boolean) needs API 24, hence the check for a version above
		// M.
		viewModel.webProgress.observe(this, Observer { progress ->
			if (view != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				val progressBar = view!!.findViewById<ProgressBar>(R.id.wv_progressBar)
				progressBar.setProgress(progress, true)
			}
		})
		// The reload, browser, permission and file chooser branches set the value back to
		// ACTION_NONE, either here or in the called method. Without that, LiveData would hand the
		// last action to a new observer and repeat it.
		viewModel.externalAction.observe(this, Observer { action ->
			
			when (action) {
				WebFragmentViewModel.ACTION_LOG_USER_OUT -> GlobalFunctions.logout(appInstance, true, "WebView")
				WebFragmentViewModel.ACTION_FORCE_RELOAD -> {
					viewModel.externalAction.value = WebFragmentViewModel.ACTION_NONE
					view?.findViewById<SwipeWebView>(R.id.app_webView)?.reload()
				}
				WebFragmentViewModel.ACTION_OPEN_EXTERNAL_WEBVIEW -> openExternalWebBrowser(viewModel.currentUrl)
				WebFragmentViewModel.ACTION_REQUEST_CAMERA -> requestCameraStoragePermission()
				WebFragmentViewModel.ACTION_FILE_CHOOSER -> {
					viewModel.externalAction.value = WebFragmentViewModel.ACTION_NONE
					// fileIntent must already be set by the view model when this action arrives.
					// The result returns through onActivityResult with this request code.
					startActivityForResult(viewModel.fileIntent!!, IntentKeys.WEB_VIEW_INPUT_FILE_REQUEST_CODE)
				}
			}
		})
	}
	
	
	override fun onPause() {
		// Stops network updates and pauses the WebView before the fragment itself pauses.
		viewModel.initNetworkCallback(false)
		view?.findViewById<SwipeWebView>(R.id.app_webView)?.onPause()
		
		super.onPause()
		
	}
	
	override fun onDestroyView() {
		// Runs before super so the view, and the WebView inside it, can still be found.
		destroyWebView()
		super.onDestroyView()
		
	}
	//APP METHODS
	
	fun loadApp(ext: String?) {
		// Does nothing unless the fragment is attached with a view and a session exists. Each
		// key/value pair goes to DataHandler.getWebViewPost together with the session's static
		// post value. For example, ext "inbox" adds a redirect_to pair after app_id, while a null
		// or blank ext sends only app_id.
		if (isAdded && view != null) {
			if (appInstance.session != null) {
				val postDataArray = ArrayList<Pair<String, String>>()
				postDataArray.add(Pair("&app_id=", "${myPrefs.userSelectedApp}"))
				if (!ext.isNullOrBlank()) {
					postDataArray.add(Pair("&redirect_to=", "$ext"))
				}
				requireView().findViewById<SwipeWebView>(R.id.app_webView).postUrl(evvoniaUrl,
				                                                                   DataHandler.getWebViewPost(
					                                                                   appInstance.session!!.staticPostValue!!,
					                                                                   postDataArray
				                                                                   )
				)
			}
		}
	}
	
	//APP METHODS
	
	private fun destroyWebView() {
		// Clears the page data, pauses the WebView and then destroys it. After this the WebView
		// must not be used again, which holds because it is called from onDestroyView.
		LOGGER.logInformation("WEB_VIEW", "BEING DESTROYED")
		if (view != null) {
			view!!.findViewById<SwipeWebView>(R.id.app_webView)?.let { webView ->
				webView.clearCache(true)
				webView.clearHistory()
				webView.clearMatches()
				webView.clearSslPreferences()
				webView.removeAllViews()
				webView.onPause()
				
				webView.destroy()
			}
		}
	}
	
	/**
	 * Vibrates on each tap, then either dials the support number or reloads the page.
	 */
	override fun onClick(v: View) {
		GlobalUI.defaultVibrate(context!!)
		when (v.id) {
			R.id.evvoniaNumber_textView -> GlobalFunctions.dialNumber(
				lifecycleActivity!!,
				landingPageActivity.findViewById(R.id.coordinator_layout), "5555550100"
			)
			R.id.refresh_container -> view?.findViewById<SwipeWebView>(R.id.app_webView)?.reload()
		}
	}
	//WEB LOADING STATES
	
	private fun handleWebLoadingStates(state: Int) {
		// Called from the webState observer, which can run after the view is gone, so nothing
		// happens without a view.
		if (view != null) {
			//OPTIMAL STATES
			if (state == LoadingState.STATE_SUCCESS) {
				// Shows the page and hides the other views. Cancelling anim sets the listener's
				// cancelled flag, so onAnimationEnd does not restart the flip.
				view!!.findViewById<SwipeWebView>(R.id.app_webView).visibility = View.VISIBLE
				view!!.findViewById<View>(R.id.errorView).visibility = View.GONE
				view!!.findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.GONE
				view!!.findViewById<ProgressBar>(R.id.wv_progressBar).visibility = View.GONE
				view!!.findViewById<LottieAnimationView>(R.id.error_loading).cancelAnimation()
				view!!.findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isRefreshing = false
				anim?.cancel()
				
			} else if (state == LoadingState.STATE_ERROR) {
				// Shows the error view and re-enables pull-to-refresh, so the user can retry even
				// if the page was not at the top.
				view!!.findViewById<View>(R.id.errorView).visibility = View.VISIBLE
				view!!.findViewById<SwipeWebView>(R.id.app_webView).visibility = View.GONE
				view!!.findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.GONE
				view!!.findViewById<ProgressBar>(R.id.wv_progressBar).visibility = View.GONE
				view!!.findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isRefreshing = false
				view!!.findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isEnabled = true
				view!!.findViewById<LottieAnimationView>(R.id.error_loading).playAnimation()
				anim?.cancel()
				
				
			} else if (state == LoadingState.STATE_LOADING || state == LoadingState.STATE_LOADING_LONG) {
				// Hides the page while it loads. Starting anim begins the endless flip loop
				// handled by the listener in onViewCreated.
				view!!.findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.VISIBLE
				view!!.findViewById<ProgressBar>(R.id.wv_progressBar).visibility = View.VISIBLE
				view!!.findViewById<View>(R.id.errorView).visibility = View.GONE
				view!!.findViewById<SwipeWebView>(R.id.app_webView).visibility = View.GONE
				anim?.start()
				view!!.findViewById<LottieAnimationView>(R.id.error_loading).cancelAnimation()
				
				
			} else if (state == LoadingState.STATE_LOADING_LONG) {
			
			}
			
		}
		
	}
	private fun handleNetworkState() {
		// The snackbar is created lazily. Its dismiss callback clears the field, so the next
		// network change builds a new one.
		if (networkSnackBar == null) {
			networkSnackBar =
				GlobalUI.getNetworkSnackBar(context!!, getString(R.string.HC_OFFLINE_TAP_ARROW), view!!.findViewById(R.id.webLayout))
			if (networkSnackBar != null) {
				networkSnackBar!!.addCallback(object : Snackbar.Callback() {
					override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
						super.onDismissed(transientBottomBar, event)
						networkSnackBar = null
					}
				})
			}
		}
		// Connectivity is read directly here rather than from the LiveData value that triggered
		// this call.
		val isNetworkConnected = NetworkStatus.isConnected(context!!)
		// Shows the snackbar only when offline and not already visible or queued, and dismisses it
		// only when back online while it is showing.
		if (!isNetworkConnected && !networkSnackBar!!.isShownOrQueued) {
			//FIRE SNACKBAR WITH ARROW UP
			GlobalUI.defaultVibrate(context!!.applicationContext)
			
			networkSnackBar!!.show()
		} else if (isNetworkConnected && networkSnackBar!!.isShownOrQueued) {
			//HIDE SNACKBAR
			networkSnackBar!!.dismiss()
			
		}
	}
	
	
	/**
	 * Prefers an installed app that can view the URL. If none resolves, it opens
	 * ExternalWebViewActivity with the URL and the session's static post value, which requires a
	 * session.
	 */
	private fun openExternalWebBrowser(url: String?) {
		viewModel.externalAction.value = WebFragmentViewModel.ACTION_NONE
		val activity = this.lifecycleActivity
		if (activity != null) {
			val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			if (browserIntent.resolveActivity(activity.packageManager) != null) {
				activity.startActivity(browserIntent)
			} else {
				val externalIntent = Intent(activity, ExternalWebViewActivity::class.java)
				externalIntent.putExtra("EXT_URL", url)
				externalIntent.putExtra("EXT_STATIC_VAL", appInstance.session!!.staticPostValue!!)
				activity.startActivity(externalIntent)
				
			}
			
			
		}
		
	}
	
	/**
	 * If the user has previously declined either permission, a rationale snackbar is shown instead
	 * of a request. Otherwise both permissions are requested together through the activity, so the
	 * result goes to the activity's onRequestPermissionsResult.
	 */
	private fun requestCameraStoragePermission() {
		viewModel.externalAction.value = WebFragmentViewModel.ACTION_NONE
		
		if (ActivityCompat.shouldShowRequestPermissionRationale(landingPageActivity, Manifest.permission.CAMERA) ||
		    ActivityCompat.shouldShowRequestPermissionRationale(landingPageActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			GlobalUI.customEvvoniaSnackBar(
				landingPageActivity,
				GlobalUI.COLOR_RED,
				requireView().findViewById(R.id.webLayout),
				context!!.getString(R.string.HC_ACCESS_REQUIRED_FEATURE),
				GlobalUI.CAMERA_STORAGE,
				true
			                   )
			// Show an explanation to the user *asynchronously* -- don't block
			// this thread waiting for the user's response! After the user
			// sees the explanation, try again to request the permission.
			
		} else {
			
			// No explanation needed, we can request the permission.
			
			ActivityCompat.requestPermissions(
				landingPageActivity,
				arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				IntentKeys.CAMERA_STORAGE_REQUEST_CODE
			                                 )
		}
		
	}
	
	/**
	 * Handles the file chooser result and the quick action result. Other request codes go to
	 * super.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			IntentKeys.WEB_VIEW_INPUT_FILE_REQUEST_CODE -> {
				// Only handled while a chooser callback is pending, because handleInputFileRequest
				// asserts that the callback is non-null.
				if (viewModel.myWebChromeClient?.filePathCallback != null) {
					LOGGER.logInformation("onActivityResult", "INPUT FILE")
					LOGGER.logInformation("IMAGE", "$data")
					handleInputFileRequest(resultCode, data)
				} else {
					super.onActivityResult(requestCode, resultCode, data)
				}
			}
			IntentKeys.QUICK_ACTION_VIEW_REQUEST_CODE -> {
				when (resultCode) {
					Activity.RESULT_OK -> {
						//MAKE SURE WEB PAGE IS REFRESHING TO SHOW NEW VALUE
						if (data!!.getBooleanExtra("REFRESH_WEB", false)) {
							// A RESULT_OK result reloads the page only when it carries REFRESH_WEB
							// set to true. Otherwise the page is left as it is.
							view?.findViewById<SwipeWebView>(R.id.app_webView)?.reload()
						}
						return
					}
					else -> super.onActivityResult(requestCode, resultCode, data)
				}
			}
			else -> super.onActivityResult(requestCode, resultCode, data)
		}
	}
	
	/**
	 * Chooses the result in order of precedence: every URI in clipData for a multi-select, then
	 * the single data string, then the camera photo path. For example, three picked images give an
	 * array of three URIs. A cancel, or a result with none of these, gives null, which tells the
	 * WebView that the chooser closed without a file.
	 */
	private fun handleInputFileRequest(resultCode: Int, intent: Intent?) {
		val results = if (resultCode == Activity.RESULT_OK) {
			
			val clipData = intent?.clipData
			val dataString = intent?.dataString
			
			if (clipData != null && clipData.itemCount > 0) {
				
				Array(clipData.itemCount) { pos: Int ->
					clipData.getItemAt(pos).uri
				}
			} else if (dataString != null) {
				arrayOf(Uri.parse(dataString))
			} else if (viewModel.myWebChromeClient?.cameraPhotoPath != null) {
				arrayOf(Uri.parse(viewModel.myWebChromeClient?.cameraPhotoPath))
			} else {
				null
			}
			
		} else {
			null
		}
		// The callback is cleared after it is used, so the pending check in onActivityResult fails
		// until a new chooser sets it again.
		viewModel.myWebChromeClient?.filePathCallback!!.onReceiveValue(results)
		viewModel.myWebChromeClient?.filePathCallback = null
	}
	
	/**
	 * Returns true only while the WebView has history to go back to. It returns false when the
	 * fragment has no view.
	 */
	override fun canHandleBackPress(): Boolean {
		if (isAdded && view != null) {
			return requireView().findViewById<SwipeWebView>(R.id.app_webView).canGoBack()
		}
		return false
	}
	
	override fun onFragmentBackPressed() {
		// Steps back one entry in the WebView's history.
		view?.findViewById<SwipeWebView>(R.id.app_webView)?.goBack()
	}
	
	override fun getFragment(): Fragment? {
		return this
	}
	
	override fun onSaveInstanceState(outState: Bundle) {
		// Saves the WebView's history into the bundle. onViewCreated restores it when
		// savedInstanceState is not null.
		view?.findViewById<SwipeWebView>(R.id.app_webView)?.saveState(outState)
		super.onSaveInstanceState(outState)
	}
	
	
}
