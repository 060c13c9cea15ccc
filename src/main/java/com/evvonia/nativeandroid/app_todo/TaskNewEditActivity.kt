/*
 * Builds the form screen for creating or editing a work order, request or task, configured by two
 * int extras. onCreate inflates the layout, then onPostCreate reads the extras and passes them to
 * init, which sets the title and theme color, routes every tappable view to onClick, and ties the
 * submit bar's visibility to scroll direction. onClick dispatches by view id to a search screen, a
 * fixed-list picker dialog, a date picker whose result lands in onDateSet, or a camera/storage
 * permission check. getTakePictureIntent and createImageFile prepare a capture intent aimed at a
 * temp JPEG and remember its path in mCameraPhotoPath.
 */
package com.evvonia.nativeandroid.app_todo

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.misc_activities.SearchActivity
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.TodoConfig
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_task_new_edit.*

import java.io.File
import java.io.IOException
import java.util.Calendar

class TaskNewEditActivity : EvvoniaActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Color picked in init from the task type and applied to the status bar and collapsing
     * toolbar; it stays 0 until init runs.
     */
    private var primColor = 0

    private var datePicker : DatePicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_new_edit)
    }

    /**
     * Extras are read here, after onCreate has called setContentView, so the synthetic view
     * references used in init resolve against the inflated layout; missing extras default to 0,
     * which init treats as "edit work order".
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
            val taskType = intent.getIntExtra("TODO_TYPE", 0)
            val taskNewEdit = intent.getIntExtra("TODO_EDIT_NEW", 0)
            init(taskType, taskNewEdit)
    }

    /**
     * Holds "file:" plus the absolute path of the last temp image made by getTakePictureIntent;
     * null until a capture intent has been built.
     */
    private var mCameraPhotoPath : String? = null

    /**
     * When no camera activity resolves, the bare intent is returned with no output file; null is
     * returned only when createImageFile throws IOException.
     */
    private fun getTakePictureIntent() : Intent? {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if(takePictureIntent.resolveActivity(packageManager) != null){
            // create a file where the photo should go
            var photoFile : File? = null
            try {
                photoFile = createImageFile()
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                // The "file:" prefix turns the path into a URI-style string, for example "file:"
                // followed by the storage dir and "IMG_<stamp>_<digits>.jpg".
                mCameraPhotoPath = "file:" + photoFile.absolutePath
                // EXTRA_OUTPUT asks the camera app to write the full-size image into this file
                // rather than returning only a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile))
                LOGGER.logInformation("DEBUG", "photofile = null")
            } catch (ex : IOException) {
                ex.printStackTrace()
                return null
            }
        }
        return takePictureIntent
    }

    /**
     * Calendar.MONTH is zero-based, so month 2 and day 5 become "3/5/" plus the year; no zero
     * padding is added, matching onDateSet.
     */
    private fun getDate() : String {
        val calendar = Calendar.getInstance(GlobalFunctions.locale)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return "${month + 1}/$day/$year"
    }

    private fun init(taskType : Int, editType : Int) {


        date_textView.text = getDate()

        selectItem_textButton.setOnClickListener(this)
        location_textButton.setOnClickListener(this)

        date_layoutButton.setOnClickListener(this)

        close_imageButton.setOnClickListener(this)
        selectIssue_layoutButton.setOnClickListener(this)
        department_layoutButton.setOnClickListener(this)
        area_layoutButton.setOnClickListener(this)
        uploadImage_imageButton.setOnClickListener(this)

        // taskType: 0 = work order, 1 = request, otherwise task; editType: 0 = edit, 1 = new
        when(taskType) {
            0 -> {
                primColor = ContextCompat.getColor(this, R.color.Yellow_40)
                // An editType other than 0 or 1 leaves the toolbar title as the layout sets it,
                // though the color is still applied.
                when(editType) {
                    0 -> {
                        toolbarText_textView.text = "Edit work order"
                    }
                    1 -> {
                        toolbarText_textView.text = "New work order"
                    }
                }
            }
            1 -> {
                primColor = ContextCompat.getColor(this, R.color.Red_30)
                when(editType) {
                    0 -> {
                        toolbarText_textView.text = "Edit request"
                    }
                    1 -> {
                        toolbarText_textView.text = "New request"
                    }
                }
            }
            else -> {
                primColor = ContextCompat.getColor(this, R.color.Green_20)
                when(editType) {
                    0 -> {
                        toolbarText_textView.text = "Edit task"
                    }
                    1 -> {
                        toolbarText_textView.text = "New task"
                    }
                }
            }
        }

        window.statusBarColor = primColor

        // The content scrim color is what the collapsing toolbar shows once collapsed, so both
        // states use the same color.
        collapsing_toolbar.setBackgroundColor(primColor)
        collapsing_toolbar.setContentScrimColor(primColor)

        // Scrolling down hides the submit bar and scrolling up shows it again; an unchanged
        // scrollY does nothing, and the visibility checks skip redundant updates.
        nested_scrollView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            if(scrollY > oldScrollY) {
                if(submit_container.visibility == View.VISIBLE) {
                    submit_container.visibility = View.GONE
                }
            } else if(scrollY < oldScrollY) {
                if(submit_container.visibility == View.GONE){
                    submit_container.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * File.createTempFile inserts random digits between the prefix and ".jpg", so two files with
     * the same timestamp still get distinct names; it throws IOException if the directory cannot
     * be written.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create image file
        val timeStamp = DateHelper.getFileNameDate()
        val imageFileName = "IMG_" + timeStamp +"_"
        return File.createTempFile(imageFileName, ".jpg", EvvoniaConfig.STORAGE_DIR_FILE)
    }

    override fun onClick(view: View) {
        // Every click vibrates before being dispatched, including taps on ids not handled below.
        GlobalUI.defaultVibrate(this@TaskNewEditActivity)
        when(view.id) {
            // Location and item both open the same SearchActivity; only the request code tells
            // their results apart in onActivityResult.
            R.id.location_textButton -> {
                //search dialog
                val locationIntent = Intent(this@TaskNewEditActivity, SearchActivity::class.java)
                startActivityForResult(locationIntent, TodoConfig.TODO_SEARCH_LOCATION_REQUEST_CODE)
            }
            R.id.selectItem_textButton -> {
                //search dialog
                val selectItem = Intent(this@TaskNewEditActivity, SearchActivity::class.java)
                startActivityForResult(selectItem, TodoConfig.TODO_SEARCH_ITEM_REQUEST_CODE)
            }
            R.id.close_imageButton -> {
                onBackPressed()
            }
            R.id.selectIssue_layoutButton -> {
                // caseID 0 gives the issue list; 1 and 2 both take the assignee branch in
                // showSelectDialog and differ only in the target TextView.
                showSelectDialog(0, selectType_textButton)
            }
            R.id.department_layoutButton -> {
                showSelectDialog(1, department_textView)
            }
            R.id.area_layoutButton -> {
                showSelectDialog(2, area_textView)
            }
            R.id.date_layoutButton -> {
                // The picker opens on today's date and reports the chosen date to this activity's
                // onDateSet.
                val m_DatePickerDialog = DatePickerDialog(this@TaskNewEditActivity, this@TaskNewEditActivity, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                m_DatePickerDialog.show()
            }
            R.id.uploadImage_imageButton -> {
                // Both CAMERA and WRITE_EXTERNAL_STORAGE must already be granted; if either is
                // missing, requestCameraStoragePermission decides between a rationale and a
                // prompt.
                if (ActivityCompat.checkSelfPermission(this@TaskNewEditActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@TaskNewEditActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(applicationContext, "SHOW SELECTOR", Toast.LENGTH_SHORT).show()
                } else {
                    requestCameraStoragePermission()
                }
            }
        }

    }

    /**
     * The two search request codes are handled here without calling super; any other code is
     * passed on to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            TodoConfig.TODO_SEARCH_LOCATION_REQUEST_CODE -> {

            }
            TodoConfig.TODO_SEARCH_ITEM_REQUEST_CODE -> {

            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * A dialog-fragment form of the date picker that opens on the current date and acts as its own
     * listener; context!! throws if the fragment is not attached.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Use the current date as the default date in the picker
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            // Create a new instance of DatePickerDialog and return it
            return DatePickerDialog(context!!, this, year, month, day)
        }

        override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
            val text = "${month + 1}/$day/$year"
            date_textView.text = text
        }
    }

    inner class MyIssuesListAdapter(context : Context, objects : List<String>) : ArrayAdapter<String>(context, 0, objects) {

    }

    /**
     * The picker's month is zero-based, so month 11 and day 31 become "12/31/" plus the year, the
     * same format getDate uses.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        val text = "${month + 1}/$day/$year"
        date_textView.text = text
    }

    /**
     * Builds 25 one-based labels, "Issue 1" to "Issue 25" for caseID 0 and "Assignee 1" to
     * "Assignee 25" for any other caseID; tapping row i writes myItems[i] into the given view, so
     * row 0 yields "Issue 1" or "Assignee 1".
     */
    private fun showSelectDialog(caseID : Int, view : TextView){
        val mBuilder = AlertDialog.Builder(this)
        val items = ArrayList<String>()
        if (caseID == 0){
            for(x in 0..24) {
                items.add("Issue ${x+1}")
            }
            mBuilder.setTitle("Select type of issue")
        } else {
            for(x in 0..24) {
                items.add("Assignee ${x+1}")
            }
            mBuilder.setTitle("Assign to")
        }
        val myItems = items.toTypedArray()
        mBuilder.setItems(myItems){ _: DialogInterface, i : Int ->
            view.text = myItems[i]
        }
        mBuilder.create()
        mBuilder.show()
    }

    /**
     * If the system says a rationale should be shown for either permission, a red snackbar
     * explains the need instead of prompting; otherwise both permissions are requested together,
     * and the outcome comes back tagged with CAMERA_STORAGE_REQUEST_CODE.
     */
    private fun requestCameraStoragePermission(){
        when {
            ActivityCompat.shouldShowRequestPermissionRationale(this@TaskNewEditActivity, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this@TaskNewEditActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                GlobalUI.customEvvoniaSnackBar(this@TaskNewEditActivity, GlobalUI.COLOR_RED, coordinator_layout, getString(R.string.HC_ACCESS_REQUIRED_FEATURE), GlobalUI.CAMERA_STORAGE, true)
            }
            else -> {
                ActivityCompat.requestPermissions(this@TaskNewEditActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), IntentKeys.CAMERA_STORAGE_REQUEST_CODE)
            }
        }
    }

}
