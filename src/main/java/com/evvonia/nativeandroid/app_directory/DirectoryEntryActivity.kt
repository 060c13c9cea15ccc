/*
 * Shows one directory entry (an employee, a property or a vendor, chosen by the type extra) and
 * lets the user call, email, browse or map it. onCreate registers a loading-state observer and the
 * single data observer that matches the type, then either fetches the entry by ID or builds it
 * from a reference string. The view model pushes results back into handleLoadingStates and into
 * loadUser, loadProperty or loadVendor. Those loaders fill one shared layout and copy contact
 * values into view model fields, which onClick, openWebsite and openMap read later. For properties
 * and vendors, startMapFragment adds a map, and onMapReady positions it from stored coordinates or
 * from a geocoded address or country name.
 */
package com.evvonia.nativeandroid.app_directory

import android.content.Intent
import android.content.res.ColorStateList
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneNumberUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.card.MaterialCardView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.app_webview.ExternalWebViewActivity
import com.evvonia.nativeandroid.models.Directory
import com.evvonia.nativeandroid.models.Property
import com.evvonia.nativeandroid.models.User
import com.evvonia.nativeandroid.models.Vendor
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.view_holders.PropertyViewHolder
import com.evvonia.nativeandroid.view_models.DirectoryEntryViewModel
import com.evvonia.nativeandroid.views.EvvoniaSwipeAwayActivity

/**
 * The activity is its own listener for refresh, map readiness, clicks and app bar offsets, so
 * every handler reads the same view model fields rather than values captured per view.
 */
class DirectoryEntryActivity : EvvoniaSwipeAwayActivity(),
    SwipeRefreshLayout.OnRefreshListener, OnMapReadyCallback,
    View.OnClickListener, AppBarLayout.OnOffsetChangedListener {
    /**
     * Holds the entry's ID and type plus every contact value the click handlers use. It comes from
     * ViewModelProviders, so it survives configuration changes, and it must be assigned before any
     * observer or handler runs.
     */
    private lateinit var viewModel: DirectoryEntryViewModel

    //================================================================================
    // LifeCycle Management
    //================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_directory_entry)
        // The root layout is passed to updateStatusBar together with the fullscreen and stable
        // layout flags; the same view later hosts snackbars and receives the type tint.
        val globalLayout = (findViewById(R.id.layout) as LinearLayout)
        // SET STATUS BAR
        updateStatusBar(window, resources, globalLayout, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        // INIT VIEW MODEL
        viewModel = ViewModelProviders.of(this).get(DirectoryEntryViewModel::class.java)
        // SET RELEVANT DATA
        viewModel.directoryID = intent.getIntExtra(DIRECTORY_ID_KEY, 0)
        // Both extras fall back to 0 when they are missing. A type that equals neither
        // TYPE_PROPERTY nor TYPE_VENDOR goes down the else branch of every when block here, which
        // is the employee path.
        viewModel.directoryType = intent.getIntExtra(DIRECTORY_ENTRY_TYPE, 0)
        // CHECK FOR ERRORS
        viewModel.STATE.observe(this, Observer { integer -> handleLoadingStates(integer) })
        // The skeleton is switched on before any data arrives, so the type palette and placeholder
        // layout show while the first load is in flight. Each load method turns it off as its
        // first step.
        setSkeletonState(true)
        // SETUP OBSERVERS (1 = PROPERTY, 2 = VENDOR, OTHERWISE EMPLOYEE)
        when (viewModel.directoryType) {
            // Only the LiveData that matches the type is observed, so values posted to the other
            // two never reach this screen. The observer fires again after each refresh and re-runs
            // the whole load method on the already filled layout.
            Directory.TYPE_PROPERTY -> viewModel.property.observe(this, Observer { property -> loadProperty(property) })
            Directory.TYPE_VENDOR -> viewModel.vendor.observe(this, Observer { vendor -> loadVendor(vendor) })
            else -> viewModel.user.observe(this, Observer { user -> loadUser(user) })
        }
        // LOAD ENTRY
        val reference = intent.getStringExtra(DIRECTORY_ENTRY_REFERENCE)
        // A null or blank reference means the entry has to be fetched by ID. Otherwise the string
        // goes to setEntryObject, so the screen can open with data the caller already had. Either
        // way the result arrives through the observers registered above, which is why they are set
        // up first.
        if (reference == null || reference.isBlank()) {
            viewModel.getEntry()
        } else {
            // No loading call is made on this path; the data observer alone drives the UI.
            viewModel.setEntryObject(reference)
        }
    }

    /**
     * Runs after onCreate has finished, so the layout views already exist. It wires the back
     * button, the refresh gesture and the collapsing title.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // SETUP TOOLBAR
        val toolBarText = findViewById(R.id.toolbarText_textView) as TextView
        // SET INITIAL STATE
        toolBarText.visibility = View.INVISIBLE
        // CONFIGURE UI
        (findViewById(R.id.back_imageButton) as ImageView).setOnClickListener { v: View? ->
            GlobalUI.defaultVibrate(this)
            onBackPressed()
        }
        // SETUP REFRESH LAYOUT
        val refreshLayout = (findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout)
        refreshLayout.setOnRefreshListener(this)
        // The spinner starts at 0 and comes to rest 40 dp down, converted to pixels from the
        // display metrics; at a density of 2.0 that is 80 px.
        refreshLayout.setProgressViewOffset(
            false, 0, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40f, refreshLayout.resources.displayMetrics)))
        // SETUP SCROLL LISTENER
        val appBarLayout = (findViewById(R.id.appBarLayout) as AppBarLayout)
        // The toolbar title becomes visible only after the app bar has scrolled past three
        // quarters of its total scroll range. For a range of 400 px the threshold is round(300.0)
        // = 300, so an offset of -300 keeps the title hidden and -301 shows it. onOffsetChanged
        // applies the same rule, so a change to it has to be made in both places.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout1, verticalOffset ->
            val appBarTitle = (findViewById(R.id.toolbarText_textView) as TextView)
            val range = appBarLayout1.totalScrollRange
            val visibility = if (Math.abs(verticalOffset) > Math.round((range * 0.75))) View.VISIBLE else View.INVISIBLE
            appBarTitle.visibility = visibility
        })
    }

    //================================================================================
    // Load Data
    //================================================================================
    private fun loadUser(user: User) {
        // Hides the skeleton, then fills the header, contact rows, property list and bio for an
        // employee. Every value that has a click action is copied into the view model so that
        // onClick can use it later. The website and map buttons are not touched here.
        setSkeletonState(false)
        // SET GENERAL INFO
        val header = (user.first_name + " " +
                user.last_name + " " + user.suffix)
        (findViewById(R.id.toolbarText_textView) as TextView).text = header
        (findViewById(R.id.header_textView) as TextView).text = header
        (findViewById(R.id.headerDetail_textView) as TextView).text = getString(user.jobTitleDbo.getStringID(this))
        // The avatar is loaded from the profile URL, circle-cropped, with a circular placeholder
        // until it arrives, and cross-faded in. thumbnail(0.8f) first shows a version at 80% of
        // the target size.
        Glide.with(this)
            .asDrawable().thumbnail(0.8f)
            .load(Uri.parse(user.profile_img))
            .apply(RequestOptions.placeholderOf(R.drawable.custom_placeholder_circle))
            .apply(RequestOptions.circleCropTransform())
            .transition(DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true)))
            .into((findViewById(R.id.avatar_imageView) as ImageView))
        (findViewById(R.id.call_layout) as LinearLayout).setOnClickListener(this)
        (findViewById(R.id.email_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
            setOnClickListener(this@DirectoryEntryActivity)
        }
        (findViewById(R.id.chat_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
            // The chat button is made visible, but a tap only vibrates and shows a fixed toast; it
            // opens nothing.
            setOnClickListener {
                GlobalUI.defaultVibrate(this@DirectoryEntryActivity)
                GlobalUI.globalCustomToast(
                    this@DirectoryEntryActivity,
                    "This feature is not yet ready...Alex. :p",
                    Toast.LENGTH_LONG,
                    0
                )
            }
        }
        // CONTACT INFORMATION
        (findViewById(R.id.primaryPhone_textView) as TextView).apply {
            // The row is HTML of the form "label: value". A present number is shown in the darker
            // gray and a missing one as the lowercased "none" string in the lighter gray. Numbers
            // longer than five characters are formatted for the country's ISO code, while a
            // five-character value such as 12345 is shown as it is.
            text = GlobalUI.getTextInHtml(getString(R.string.HC_PHONE) + ": " +
                    if (!user.phone.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" +
                            (if (user.phone.length > 5) PhoneNumberUtils.formatNumber(user.phone, user.countryDbo.isoCountryCode) else user.phone) + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>")
            // The listener is attached only when a number exists, so tapping an empty row does
            // nothing and primaryNum is not assigned.
            if (!user.phone.isNullOrBlank()) {
                viewModel.primaryNum = user.phone
                setOnClickListener(this@DirectoryEntryActivity)
            }
        }
        (findViewById(R.id.email_textView) as TextView).apply {
            text = GlobalUI.getTextInHtml(getString(R.string.HC_EMAIL) + ": " +
                    if (!user.email.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" + user.email + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>")
            if (!user.email.isNullOrBlank()) {
                viewModel.email = user.email
                setOnClickListener(this@DirectoryEntryActivity)
            }
        }
        (findViewById(R.id.email_divider) as View).apply {
            visibility = View.VISIBLE
        }
        (findViewById(R.id.email_textView) as TextView).apply {
            visibility = View.VISIBLE
        }
        // SETUP PROPERTIES
        (findViewById(R.id.properties_recyclerView) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@DirectoryEntryActivity)
            // The adapter reads user.properties on every count and bind, so the list must be
            // non-null while the RecyclerView shows it. Because it captures this user object, a
            // reload sets a new adapter for the new user.
            adapter = object : RecyclerView.Adapter<PropertyViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PropertyViewHolder {
                    return PropertyViewHolder.create(parent)
                }

                override fun getItemCount(): Int {
                    return user.properties!!.size
                }

                override fun onBindViewHolder(holder: PropertyViewHolder, position: Int) {
                    val property = user.properties!![position]
                    // The second argument is true only for the last row; with three properties,
                    // that is position 2.
                    holder.bind(property, position == user.properties!!.size - 1)
                    holder.layout.setOnClickListener {
                        // OPEN PROPERTY ENTRY
                        val intent = Intent(this@DirectoryEntryActivity, DirectoryEntryActivity::class.java)
                        intent.putExtra(DIRECTORY_ID_KEY, property.propertyID)
                        intent.putExtra(DIRECTORY_ENTRY_TYPE, Directory.TYPE_PROPERTY)
                        this@DirectoryEntryActivity.startActivity(intent)
                        // overridePendingTransition has to follow startActivity to replace the
                        // default animation with the slide-in and fade-out animators.
                        overridePendingTransition(R.animator.rl_enter_end, R.animator.fade_exit)
                    }
                }
            }
        }
        (findViewById(R.id.properties_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
        }
        // ADD BIO
        (findViewById(R.id.descriptionHeader_textView) as TextView).text = getString(R.string.HC_ABOUT)
        // The bio block and its divider appear only when at least one date exists. Each date row
        // is shown on its own when its value is non-null, formatted with the device's medium date
        // format.
        if (user.dob != null || user.employment_start != null) {
            if (user.dob != null) {
                (findViewById(R.id.birthday_textView) as TextView).apply {
                    text = GlobalUI.getTextInHtml(getString(R.string.HC_BIRTHDAY) + ": <font color='" +
                        getColor(R.color.Gray_60) + "'>" + DateFormat.getMediumDateFormat(
                        this@DirectoryEntryActivity).format(user.dob) + "</font>")
                    visibility = View.VISIBLE
                }
            }
            if (user.employment_start != null) {
                (findViewById(R.id.hireDate_textView) as TextView).apply {
                    text = GlobalUI.getTextInHtml(getString(R.string.HC_HIRE_DATE) + ": <font color='" +
                        getColor(R.color.Gray_60) + "'>" + DateFormat.getMediumDateFormat(
                        this@DirectoryEntryActivity).format(user.employment_start) + "</font>")
                    visibility = View.VISIBLE
                }
            }
            (findViewById(R.id.bio_layout) as LinearLayout).run {
                visibility = View.VISIBLE
            }
            (findViewById(R.id.description_divider) as View).run {
                visibility = View.VISIBLE
            }
        }
        // Non-blank bio text replaces the null state. Otherwise the null state shows a "no bio"
        // message built from the full header name.
        if (user.bio != null && !user.bio!!.isBlank()) {
            (findViewById(R.id.description_textView) as TextView).apply {
                text = user.bio
                visibility = View.VISIBLE
            }
            (findViewById(R.id.description_nullState) as LinearLayout).visibility = View.GONE
        } else {
            (findViewById(R.id.descriptionNullState_textView) as TextView).text = getString(R.string.HC_NO_BIO_FOR, header)
            (findViewById(R.id.description_nullState) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.description_textView) as TextView).visibility = View.GONE
        }
    }

    /**
     * Fills the layout for a property: the header with the brand image; the call, email, website
     * and map buttons; the phone, toll-free, fax, email, website and address rows; the map; and
     * the description. Each row that has a value also stores it in the view model and gets this
     * activity as its click listener.
     */
    private fun loadProperty(property: Property) {
        setSkeletonState(false)
        // color is reused as scratch space for the HTML value part of each row in turn.
        var color: String
        // SET GENERAL INFO
        (findViewById(R.id.toolbarText_textView) as TextView).text = property.propertyName
        (findViewById(R.id.header_textView) as TextView).text = property.propertyName
        (findViewById(R.id.headerDetail_textView) as TextView).text = property.brandName
        Glide.with(this)
            .asDrawable().thumbnail(0.8f)
            .load(Uri.parse(property.brandImageUrl))
            .apply(RequestOptions.placeholderOf(R.drawable.custom_placeholder_circle))
            .apply(RequestOptions.circleCropTransform())
            .transition(DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true)))
            .into((findViewById(R.id.avatar_imageView) as ImageView))
        (findViewById(R.id.call_layout) as LinearLayout).setOnClickListener(this)
        (findViewById(R.id.email_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
            setOnClickListener(this@DirectoryEntryActivity)
        }
        (findViewById(R.id.website_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
            setOnClickListener(this@DirectoryEntryActivity)
        }
        (findViewById(R.id.map_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
            setOnClickListener(this@DirectoryEntryActivity)
        }
        // CONTACT INFORMATION
        (findViewById(R.id.primaryPhone_textView) as TextView).apply {
            // countryDbo is dereferenced with !! only when a number is longer than five
            // characters, so a property with such a number needs a country.
            color = if (!property.phone.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" +
                        (if (property.phone.length > 5) PhoneNumberUtils.formatNumber(property.phone, property.countryDbo!!.isoCountryCode) else property.phone) + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_PHONE) + ": " + color)
            if (!property.phone.isNullOrBlank()) {
                viewModel.primaryNum = property.phone
                setOnClickListener(this@DirectoryEntryActivity)
            }
        }
        (findViewById(R.id.secondaryPhone_textView) as TextView).apply {
            // The toll-free number becomes secondaryNum, which the call button dials when
            // primaryNum is empty.
            color = if (!property.tollFreeNumber.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" +
                        (if (property.tollFreeNumber.length > 5) PhoneNumberUtils.formatNumber(property.tollFreeNumber, property.countryDbo!!.isoCountryCode) else property.tollFreeNumber) + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_TOLL_FREE) + ": " + color)
            if (!property.tollFreeNumber.isNullOrBlank()) {
                viewModel.secondaryNum = property.tollFreeNumber
                setOnClickListener(this@DirectoryEntryActivity)
            }
            visibility = View.VISIBLE
        }
        (findViewById(R.id.fax_textView) as TextView).apply {
            // The fax row is display-only: it gets no click listener and no view model field.
            color = if (!property.faxNumber.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" +
                        (if (property.faxNumber.length > 5) PhoneNumberUtils.formatNumber(property.faxNumber, property.countryDbo!!.isoCountryCode) else property.faxNumber) + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_FAX) + ": " + color)
            visibility = View.VISIBLE
        }
        (findViewById(R.id.email_textView) as TextView).apply {
            color = if (!property.email.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" + property.email + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_EMAIL) + ": " + color)
            if (!property.email.isNullOrBlank()) {
                viewModel.email = property.email
                setOnClickListener(this@DirectoryEntryActivity)
            }
            visibility = View.VISIBLE
        }
        (findViewById(R.id.email_divider) as View).visibility = View.VISIBLE
        (findViewById(R.id.website_textView) as TextView).apply {
            color = if (!property.webSite.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" + property.webSite + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_WEBSITE) + ": " + color)
            // The row becomes clickable only when a website exists. The header website button is
            // wired regardless, and openWebsite shows a "no website" toast when nothing is stored.
            if (!property.webSite.isNullOrBlank()) {
                viewModel.website = property.webSite
                setOnClickListener(this@DirectoryEntryActivity)
            }
            visibility = View.VISIBLE
        }
        (findViewById(R.id.website_divider) as View).visibility = View.VISIBLE
        (findViewById(R.id.address_textView) as TextView).apply {
            color = if (!property.address_full.isNullOrBlank())
                "<font color='" + getColor(R.color.Gray_60) + "'>" + property.address_full + "</font>"
                else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_ADDRESS) + ": " + color)
            // A tap on the address goes through onClick to openMap, which prefers this stored
            // address over the country name.
            if (property.address_full.isNotEmpty()) {
                viewModel.address = property.address_full
                setOnClickListener(this@DirectoryEntryActivity)
            }
            visibility = View.VISIBLE
        }
        (findViewById(R.id.address_divider) as View).visibility = View.VISIBLE
        // PREPARE DATA FOR MAP FRAGMENT
        if (!property.latlng.isNullOrBlank()) {
            viewModel.latLng = property.latlng
        }
        viewModel.mapLocationName = property.propertyName
        viewModel.countryDBO = property.countryDbo
        // Called only after latLng, the location name and the country are in the view model,
        // because onMapReady reads them once the delayed map is ready.
        startMapFragment()
        // ADD DESCRIPTION
        (findViewById(R.id.descriptionHeader_textView) as TextView).text = getString(R.string.HC_DESCRIPTION)
        if (!property.description.isNullOrBlank()) {
            (findViewById(R.id.description_textView) as TextView).apply {
                text = property.description
                visibility = View.VISIBLE
            }
            (findViewById(R.id.description_nullState) as LinearLayout).visibility = View.GONE
        } else {
            (findViewById(R.id.descriptionNullState_textView) as TextView).text = getString(R.string.HC_NO_DESCRIPTION_FOR, property.propertyName)
            (findViewById(R.id.description_nullState) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.description_textView) as TextView).visibility = View.GONE
        }
    }

    /**
     * Builds the same layout as loadProperty, but for a vendor. The header detail is hidden when
     * the short details are blank, phone formatting uses propertyCountryDBO, and the vendor email
     * is shown in a point-of-contact block instead of the email row.
     */
    private fun loadVendor(vendor: Vendor) {
        setSkeletonState(false)
        var color: String
        // SET GENERAL INFO
        (findViewById(R.id.toolbarText_textView) as TextView).text = vendor.name
        (findViewById(R.id.header_textView) as TextView).text = vendor.name
        if (!vendor.short_details.isNullOrBlank()) {
            (findViewById(R.id.headerDetail_textView) as TextView).text = vendor.short_details
        } else (findViewById(R.id.headerDetail_textView) as TextView).visibility = View.GONE
        Glide.with(this)
            .asDrawable().thumbnail(0.8f)
            .load(Uri.parse(vendor.profile_img))
            .apply(RequestOptions.placeholderOf(R.drawable.custom_placeholder_circle))
            .apply(RequestOptions.circleCropTransform())
            .transition(DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true)))
            .into((findViewById(R.id.avatar_imageView) as ImageView))
        (findViewById(R.id.call_layout) as LinearLayout).setOnClickListener(this)
        (findViewById(R.id.email_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
            setOnClickListener(this@DirectoryEntryActivity)
        }
        (findViewById(R.id.website_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
            setOnClickListener(this@DirectoryEntryActivity)
        }
        (findViewById(R.id.map_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
            setOnClickListener(this@DirectoryEntryActivity)
        }
        // CONTACT INFORMATION
        (findViewById(R.id.primaryPhone_textView) as TextView).apply {
            // As with properties, the !! on propertyCountryDBO is reached only for numbers longer
            // than five characters.
            color = if (!vendor.phone.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" +
                        (if (vendor.phone.length > 5) PhoneNumberUtils.formatNumber(vendor.phone, vendor.propertyCountryDBO!!.isoCountryCode) else vendor.phone) + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_PHONE) + ": " + color)
            if (!vendor.phone.isNullOrBlank()) {
                viewModel.primaryNum = vendor.phone
                setOnClickListener(this@DirectoryEntryActivity)
            }
        }
        (findViewById(R.id.secondaryPhone_textView) as TextView).apply {
            color = if (!vendor.tollFreeNumber.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" +
                        (if (vendor.tollFreeNumber.length > 5) PhoneNumberUtils.formatNumber(vendor.tollFreeNumber, vendor.propertyCountryDBO!!.isoCountryCode) else vendor.tollFreeNumber) + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_TOLL_FREE) + ": " + color)
            if (!vendor.tollFreeNumber.isNullOrBlank()) {
                viewModel.secondaryNum = vendor.tollFreeNumber
                setOnClickListener(this@DirectoryEntryActivity)
            }
            visibility = View.VISIBLE
        }
        (findViewById(R.id.fax_textView) as TextView).apply {
            color = if (!vendor.faxNumber.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" +
                        (if (vendor.faxNumber.length > 5) PhoneNumberUtils.formatNumber(vendor.faxNumber, vendor.propertyCountryDBO!!.isoCountryCode) else vendor.faxNumber) + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_FAX) + ": " + color)
            visibility = View.VISIBLE
        }
        (findViewById(R.id.website_textView) as TextView).apply {
            color = if (!vendor.webSite.isNullOrBlank()) "<font color='" + getColor(R.color.Gray_60) + "'>" + vendor.webSite + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_WEBSITE) + ": " + color)
            if (!vendor.webSite.isNullOrBlank()) {
                viewModel.website = vendor.webSite
                setOnClickListener(this@DirectoryEntryActivity)
            }
            visibility = View.VISIBLE
        }
        (findViewById(R.id.website_divider) as View).visibility = View.VISIBLE
        (findViewById(R.id.address_textView) as TextView).apply {
            color = if (!vendor.address_full.isNullOrBlank())
                "<font color='" + getColor(R.color.Gray_60) + "'>" + vendor.address_full + "</font>"
                    else "<font color='" + getColor(R.color.Gray_10) + "'>" + getString(R.string.HC_NONE).toLowerCase() + "</font>"
            text = GlobalUI.getTextInHtml(getString(R.string.HC_ADDRESS) + ": " + color)
            if (vendor.address_full.isNotEmpty()) {
                viewModel.address = vendor.address_full
                setOnClickListener(this@DirectoryEntryActivity)
            }
            visibility = View.VISIBLE
        }
        (findViewById(R.id.address_divider) as View).visibility = View.VISIBLE
        (findViewById(R.id.map_layout) as LinearLayout).apply {
            visibility = View.VISIBLE
            setOnClickListener(this@DirectoryEntryActivity)
        }
        // PREPARE DATA FOR MAP FRAGMENT
        viewModel.address = vendor.address_full
        viewModel.mapLocationName = vendor.name
        viewModel.countryDBO = vendor.propertyCountryDBO
        (findViewById(R.id.address_textView) as TextView).setOnClickListener(this)
        startMapFragment()
        // CONTACT INFO
        val noneString = getString(R.string.HC_NONE)
        (findViewById(R.id.contactName_textView) as TextView).hint = noneString.toLowerCase()
        (findViewById(R.id.contactEmail_textView) as TextView).hint = noneString.toLowerCase()
        (findViewById(R.id.contactName_textView) as TextView).text = vendor.contact
        (findViewById(R.id.contactEmail_textView) as TextView).apply {
            // The email is written, stored and made clickable only when it is non-blank; otherwise
            // the hint stays visible.
            if (!vendor.email.isNullOrBlank()) {
                text = vendor.email
                viewModel.email = vendor.email
                setOnClickListener(this@DirectoryEntryActivity)
            }
            visibility = View.VISIBLE
        }
        (findViewById(R.id.pointOfContact_layout) as LinearLayout).visibility = View.VISIBLE
        // ADD DESCRIPTION
        (findViewById(R.id.descriptionHeader_textView) as TextView).text = getString(R.string.HC_DESCRIPTION)
        if (!vendor.description.isNullOrBlank()) {
            (findViewById(R.id.description_textView) as TextView).apply {
                text = vendor.description
                visibility = View.VISIBLE
            }
            (findViewById(R.id.description_nullState) as LinearLayout).visibility = View.GONE
        } else {
            (findViewById(R.id.descriptionNullState_textView) as TextView).text = getString(R.string.HC_NO_DESCRIPTION_FOR, vendor.name)
            (findViewById(R.id.description_nullState) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.description_textView) as TextView).visibility = View.GONE
        }
    }

    //================================================================================
    // Refresh Methods
    //================================================================================
    private fun setSkeletonState(state: Boolean) {
        // true paints the loading look in the palette for the entry type, using the Teal, Purple
        // or Blue color resources, and shows the skeleton placeholder. false zeroes the foreground
        // alpha of the header views and the contact buttons and hides the skeleton. The app bar,
        // background and spinner colors set by the true branch stay in place.
        if (state) {
            val avatarForegroundColor: ColorStateList
            val contrastBackground: ColorStateList
            val color: Int
            (findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout).isRefreshing = true
            when (viewModel.directoryType) {
                Directory.TYPE_PROPERTY -> {
                    avatarForegroundColor =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Teal_10))
                    contrastBackground =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Teal_00))
                    // color holds a resource ID, not a color value. It is resolved with
                    // ContextCompat below for the tints and passed as it is to
                    // setColorSchemeResources.
                    color = R.color.Teal_20
                }
                Directory.TYPE_VENDOR -> {
                    avatarForegroundColor =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Purple_10))
                    contrastBackground =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Purple_00))
                    color = R.color.Purple_20
                }
                else -> {
                    avatarForegroundColor =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Blue_10))
                    contrastBackground =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Blue_00))
                    color = R.color.Blue_20
                }
            }
            // SETUP HEADER
            (findViewById(R.id.avatar_imageView) as ImageView).foregroundTintList = avatarForegroundColor
            (findViewById(R.id.header_textView) as TextView).foregroundTintList = avatarForegroundColor
            (findViewById(R.id.headerDetail_textView) as TextView).foregroundTintList = avatarForegroundColor
            // SETUP MAP
            (findViewById(R.id.map_progress) as ProgressBar).indeterminateTintList = avatarForegroundColor
            (findViewById(R.id.map_container) as MaterialCardView).backgroundTintList = contrastBackground
            // ADD SKELETON LAYOUT
            (findViewById(R.id.skeleton_layout) as LinearLayout).visibility = View.VISIBLE
            // SETUP COLORS BASED ON THEME
            val colorInt = ContextCompat.getColor(this, color)
            (findViewById(R.id.header_divider) as ImageView).imageTintList = ColorStateList.valueOf(colorInt)
            (findViewById(R.id.layout) as LinearLayout).backgroundTintList = ColorStateList.valueOf(colorInt)
            (findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout).setColorSchemeResources(color)
            (findViewById(R.id.appBarLayout) as AppBarLayout).setBackgroundColor(colorInt)
            (findViewById(R.id.collapsing_toolbar) as CollapsingToolbarLayout).setContentScrimColor(colorInt)
        // DISABLE SKELETON STATE
        } else {
            (findViewById(R.id.avatar_imageView) as ImageView).foreground.alpha = 0
            (findViewById(R.id.header_textView) as TextView).foreground.alpha = 0
            (findViewById(R.id.headerDetail_textView) as TextView).foreground.alpha = 0
            (findViewById(R.id.contactButtons_layout) as LinearLayout).foreground.alpha = 0
            (findViewById(R.id.skeleton_layout) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Pull-to-refresh always fetches by ID, even when the screen was opened from a reference. The
     * result reaches the same observers and re-runs the load method.
     */
    override fun onRefresh() {
        // RELOAD ENTRY
        viewModel.getEntry()
    }

    /**
     * Added as a listener in handleLoadingStates after a successful load. It applies the same
     * three-quarter threshold as the listener added in onPostCreate.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        if (appBarLayout != null) {
            val appBarTitle = (findViewById(R.id.toolbarText_textView) as TextView)
            val range = appBarLayout.totalScrollRange
            val visibility = if (Math.abs(verticalOffset) > Math.round(range * 0.75)) View.VISIBLE else View.INVISIBLE
            appBarTitle.visibility = visibility
        }
    }

    //================================================================================
    // Error Handling
    //================================================================================
    private fun handleLoadingStates(state: Int) {
        // Maps the view model's loading state onto the refresh spinner, the error background and
        // the header. Success stops the spinner, adds this activity as an offset listener and
        // expands the app bar. Loading shows the spinner but keeps the header. Values other than
        // these three constants change nothing.
        if (state == LoadingState.STATE_SUCCESS) {
            (findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout).isRefreshing = false
            (findViewById(R.id.error_background) as FrameLayout).visibility = View.GONE
            (findViewById(R.id.header_content) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.appBarLayout) as AppBarLayout).apply {
                addOnOffsetChangedListener(this@DirectoryEntryActivity)
                setExpanded(true)
            }
        } else if (state == LoadingState.STATE_LOADING) {
            (findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout).isRefreshing = true
            (findViewById(R.id.error_background) as FrameLayout).visibility = View.GONE
            (findViewById(R.id.header_content) as LinearLayout).visibility = View.VISIBLE
        } else if (state == LoadingState.STATE_ERROR) {
            (findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout).isRefreshing = false
            // If an entry object is already set, the shown content stays and a red snackbar
            // reports the failure. Without one there is nothing to show, so the header is hidden,
            // the app bar collapses and the toolbar shows the generic type name above the error
            // background.
            if (viewModel.isEntryObjectInitialized()) {
                GlobalUI.customEvvoniaSnackBar(this,
                    GlobalUI.COLOR_RED,
                    findViewById(R.id.layout) as LinearLayout,
                    getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG),
                    null, true)
            } else {
                (findViewById(R.id.toolbarText_textView) as TextView).apply {
                    text = getString(
                        when (viewModel.directoryType) {
                            Directory.TYPE_PROPERTY -> R.string.HC_PROPERTY
                            Directory.TYPE_VENDOR -> R.string.MENU_Vendor
                            else -> R.string.HC_EMPLOYEE
                        }
                    )
                }
                (findViewById(R.id.appBarLayout) as AppBarLayout).addOnOffsetChangedListener(null as AppBarLayout.OnOffsetChangedListener?)
                (findViewById(R.id.header_content) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.appBarLayout) as AppBarLayout).setExpanded(false)
                (findViewById(R.id.toolbarText_textView) as TextView).visibility = View.VISIBLE
                (findViewById(R.id.error_background) as FrameLayout).visibility = View.VISIBLE
            }
        }
    }

    //================================================================================
    // Implemented Methods
    //================================================================================
    override fun onMapReady(googleMap: GoogleMap?) {
        // Called once the fragment from startMapFragment has its map. Coordinates stored as
        // "lat,lng" text are parsed directly: "10.5,20.25" splits into 10.5 and 20.25, and the map
        // centers there at zoom 15. Otherwise the address, or failing that the country name, is
        // geocoded.
        LOGGER.logError("MAP", "READY")
        // zoom is a var because the worker thread lowers it to 3 before handing it to setMap.
        var zoom = 15f
        if (!viewModel.latLng.isNullOrBlank() && viewModel.latLng.contains(",")) {
            val latlng = viewModel.latLng.split(",")
            setMap(LatLng(latlng[0].toDouble(), latlng[1].toDouble()), googleMap, 15f)
        } else {
            // Geocoder lookups can throw, for example when no geocoding service or network is
            // available. Any exception hides the whole map card. When the lookup returns no match,
            // setMap is never called, so the map progress bar stays visible. The lookup blocks on the
            // network, so it runs on a worker thread and the views are changed on the UI thread.
            Thread {
                try {
                    val locationName: List<Address>
                    if (!viewModel.address.isNullOrBlank()) {
                        locationName = Geocoder(this).getFromLocationName(viewModel.address, 1)
                    } else {
                        // NO ADDRESS, SHOW THE COUNTRY INSTEAD
                        zoom = 3f
                        // Without an address the country name is geocoded at zoom 3, and setMap
                        // uses that value to skip the marker. countryDBO must be non-null on this
                        // path.
                        locationName = Geocoder(this).getFromLocationName(viewModel.countryDBO!!.name, 1)
                    }
                    // The lookup asks for one match, so only the first entry is used.
                    if (locationName.size > 0) {
                        val location = locationName[0]
                        LOGGER.logInformation("LATLNG", locationName[0].toString())
                        runOnUiThread { setMap(LatLng(location.latitude, location.longitude), googleMap, zoom) }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread { (findViewById(R.id.map_container) as MaterialCardView).visibility = View.GONE }
                }
            }.start()
        }
    }

    /**
     * Every tap vibrates first, then the view ID selects the action. The rows get this listener
     * only when their value exists. The call, email, website and map buttons are wired regardless,
     * so their branches check the stored value or fall back.
     */
    override fun onClick(v: View?) {
        GlobalUI.defaultVibrate(this)
        when (v?.id) {
            com.evvonia.R.id.call_layout -> {
                // The call button dials the main number when it is present and the toll-free
                // number otherwise. When both are empty it shows a "no number" toast.
                if (viewModel.primaryNum.isNotEmpty()) GlobalFunctions.dialNumber(this, (findViewById(R.id.layout) as LinearLayout), viewModel.primaryNum)
                else if (viewModel.secondaryNum.isNotEmpty()) GlobalFunctions.dialNumber(this, (findViewById(R.id.layout) as LinearLayout), viewModel.secondaryNum)
                else GlobalUI.globalCustomToast(this, getString(R.string.HC_NO_NUMBER), Toast.LENGTH_LONG, 0)
            }
            com.evvonia.R.id.primaryPhone_textView -> GlobalFunctions.dialNumber(this, (findViewById(R.id.layout) as LinearLayout), viewModel.primaryNum)
            com.evvonia.R.id.secondaryPhone_textView -> GlobalFunctions.dialNumber(this, (findViewById(R.id.layout) as LinearLayout), viewModel.secondaryNum)
            com.evvonia.R.id.website_layout, com.evvonia.R.id.website_textView -> openWebsite()
            com.evvonia.R.id.map_layout, com.evvonia.R.id.address_textView -> openMap()
            com.evvonia.R.id.email_layout, com.evvonia.R.id.email_textView -> {
                // isBlank also treats a stored email made only of whitespace as missing.
                if (viewModel.email.isBlank()) GlobalUI.globalCustomToast(this, getString(R.string.HC_NO_EMAIL), Toast.LENGTH_LONG, 0)
                else GlobalFunctions.sendEmail(this, (findViewById(R.id.layout) as LinearLayout), viewModel.email)
            }
        }
    }

    //================================================================================
    // Non-Implemented Methods
    //================================================================================
    private fun setMap(latLng: LatLng, googleMap: GoogleMap?, zoom: Float) {
        (findViewById(R.id.map_progress) as ProgressBar).visibility = View.GONE
        // Hides the progress bar whether or not a map exists. With a map, it adds a marker titled
        // with the stored name unless zoom is 3, moves the camera without animation, hides the map
        // toolbar and applies the raw map_style resource.
        if (googleMap != null) {
            if (zoom != 3f) googleMap.addMarker(MarkerOptions().position(latLng).title(viewModel.mapLocationName))
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
            googleMap.uiSettings.isMapToolbarEnabled = false
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
        }
    }

    /**
     * Shows the map card and its progress bar. After 750 ms it puts a new SupportMapFragment into
     * the placeholder and requests the map, which later calls onMapReady. commitAllowingStateLoss
     * lets the transaction run even if the activity state was saved during the delay. Each load,
     * refreshes included, replaces the previous fragment with a new one.
     */
    private fun startMapFragment() {
        (findViewById(R.id.map_container) as MaterialCardView).visibility = View.VISIBLE
        (findViewById(R.id.map_progress) as ProgressBar).visibility = View.VISIBLE
        Handler().postDelayed({
            val fragment = SupportMapFragment()
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.map_placeHolder, fragment)
                .commitAllowingStateLoss()
            fragment.getMapAsync(this)
        }, 750L)
    }

    /**
     * Builds a geo URI query from the address, or from the country name when the address is blank;
     * with neither, the query is empty. Uri.encode percent-encodes spaces and reserved characters.
     */
    private fun openMap() {
        var addressString: Any? = null
        if (viewModel.address.isNotBlank()) {
            addressString = viewModel.address
        } else if (viewModel.countryDBO != null) {
            addressString = viewModel.countryDBO!!.name
        }
        // SETUP LOCATION
        val gmmIntentUri: Uri = Uri.parse("geo:0,0?q=" + Uri.encode(addressString?.toString() ?: ""))
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // The intent is limited to the Google Maps package. If that package cannot resolve it, a
        // yellow "feature not available" snackbar is shown instead.
        mapIntent.setPackage("com.google.android.apps.maps")
        // START INTENT
        if (mapIntent.resolveActivity(packageManager) != null) {
            startActivity(mapIntent)
        } else {
            GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_YELLOW, (findViewById(R.id.layout) as LinearLayout), getString(R.string.HC_FEATURE_NOT_AVAILABLE), null, true)
        }
    }

    private fun openWebsite() {
        if (viewModel.website.isEmpty()) {
            GlobalUI.globalCustomToast(this, getString(R.string.HC_NO_WEBSITE), Toast.LENGTH_LONG, 0)
        } else {
            val url: String

            if (!viewModel.website.startsWith("http://") && !viewModel.website.startsWith("https://")) {
                url = "https://" + viewModel.website

            } else url = viewModel.website
            // If no installed app can handle the view intent, the URL is opened in
            // ExternalWebViewActivity under the EXT_URL extra.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // START ACTIVITY
            if (intent.resolveActivity(packageManager) != null) startActivity(intent)
            else startActivity(Intent(this, ExternalWebViewActivity::class.java).putExtra("EXT_URL", url))
        }
    }

    /**
     * Extra keys that callers use to start this screen. The ID and type are read as ints, and the
     * optional reference as a string that skips the fetch when it is non-blank.
     */
    companion object {
        const val DIRECTORY_ENTRY_REFERENCE = "DIRECTORY_ENTRY_REFERENCE"
        const val DIRECTORY_ENTRY_TYPE = "DIRECTORY_ENTRY_TYPE"
        const val DIRECTORY_ID_KEY = "DIRECTORY_ID_KEY"
    }
}
