/*
 * Base activity that turns storage and media permission checks into calls to onPermissionGranted
 * or onPermissionDenied, each carrying a request code the subclass chose. The check methods pick a
 * permission by API level. checkPermission then asks the system with a fixed code for that
 * permission and remembers the subclass's code in pendingRequestCode. onRequestPermissionsResult
 * maps the fixed code back to its permission, and handlePermissionResult reports the remembered
 * code. On denial a non-cancelable dialog offers either a retry or the app settings screen, and
 * the class also tracks whether the activity is between onResume and onPause.
 */
package com.evmelio.photo.surgery

import android.Manifest
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

abstract class BasePermissionActivity : AppCompatActivity() {
    /**
     * True only between onResume and onPause unless a subclass changes it with setResumed; read
     * through isResumedState.
     */
    private var resumed = false
    /**
     * The code the subclass passed to the last check that had to ask the system, or -1 when the
     * last check succeeded at once; it is handed to onPermissionGranted or onPermissionDenied and
     * compared with REQUEST_READ_AUDIO when the denial dialog is built.
     */
    private var pendingRequestCode = -1
    /**
     * Registered in a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; it opens the settings screen, and the callback only reads the result
     * code without acting on it.
     */
    private val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { obj: ActivityResult -> obj.resultCode }
    /**
     * Called with pendingRequestCode once the system reports the permission granted.
     */
    abstract fun onPermissionGranted(requestCode: Int)
    /**
     * Called with pendingRequestCode right after the denial dialog is shown, before the user
     * answers it.
     */
    abstract fun onPermissionDenied(requestCode: Int)
    /**
     * Begins a transaction, lets func add operations to it, and commits whatever transaction func
     * returns.
     */
    fun FragmentManager.runTransaction(func: (FragmentTransaction) -> FragmentTransaction) {
        val fragmentTransaction = beginTransaction()
        func(fragmentTransaction).commit()
    }

    fun showAlertDialog(context: Context, title: Int, message: Int) {
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setTitle(title)
        builder.setMessage(message)
        // Pressing OK closes the whole activity, not just the dialog.
        builder.setPositiveButton(android.R.string.ok) { dlg: DialogInterface?, which: Int -> finish() }
        builder.show()
    }

    fun finishWithMessage(context: Context, str: String) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show()
        // The caller receives RESULT_CANCELED before the activity closes.
        setResult(RESULT_CANCELED)
        finish()
    }

    protected fun setResumed(b: Boolean) {
        resumed = b
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    /**
     * The incoming requestCode is the fixed code from getRequestCodeFor, not the subclass's code.
     * Each of the four codes is mapped back to its permission so the rationale check uses the
     * right one, and any other code goes to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_WRITE_STORAGE -> handlePermissionResult(grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            REQUEST_READ_STORAGE -> handlePermissionResult(grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)
            REQUEST_READ_IMAGES -> handlePermissionResult(grantResults, Manifest.permission.READ_MEDIA_IMAGES)
            REQUEST_READ_AUDIO -> handlePermissionResult(grantResults, Manifest.permission.READ_MEDIA_AUDIO)
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        resumed = true
        super.onResume()
    }


    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    fun AppCompatActivity.addFragment(frameId: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction().add(frameId, fragment).commit()
    }

    fun AppCompatActivity.removeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().remove(fragment).commit()
    }

    fun AppCompatActivity.replaceFragment(frameId: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(frameId, fragment).commit()
    }

    /**
     * Maps a permission to the code sent to the system: READ_MEDIA_IMAGES gives 112,
     * READ_EXTERNAL_STORAGE 111, READ_MEDIA_AUDIO 113, and WRITE_EXTERNAL_STORAGE or anything else
     * 110, matching the REQUEST_* constants.
     */
    private fun getRequestCodeFor(str: String): Int {
        var i = 110
        when (str) {
            Manifest.permission.READ_MEDIA_IMAGES -> return 112
            Manifest.permission.READ_EXTERNAL_STORAGE -> {
                i = 111
                return i
            }

            Manifest.permission.READ_MEDIA_AUDIO -> {
                i = 113
                return i
            }

            Manifest.permission.WRITE_EXTERNAL_STORAGE -> return 110
            else -> return 110
        }
    }

    private fun handlePermissionResult(grantResults: IntArray, requireString: String) {
        // Only the first result is read, since each request here asks for a single permission; an
        // empty array, as from a cancelled request, counts as denied.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(pendingRequestCode)
        } else {
            // False after a denial means the system will not show the prompt again, so the dialog
            // offers the settings screen; true means a retry can still prompt.
            val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, requireString)
            if (!shouldShowRequestPermissionRationale) {
                showPermissionDialog(requireString, true)
            } else {
                showPermissionDialog(requireString, false)
            }
            // Called without waiting for the dialog, so the subclass learns of the denial at once.
            onPermissionDenied(pendingRequestCode)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun checkPermission(requirePermission: String, requestCode: Int): Boolean {
        val sb = StringBuilder()
        sb.append("_checkPermission ")
        sb.append(requirePermission)
        sb.append(" !!! ")
        // Below Android 6 the permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingRequestCode = -1
            return true
        }
        // Example on API 30: checkMediaImagePermission(5) reaches here with READ_EXTERNAL_STORAGE,
        // sends code 111 and stores 5. The result for 111 later reaches handlePermissionResult,
        // which calls onPermissionGranted(5) or onPermissionDenied(5).
        if (checkSelfPermission(requirePermission) != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(requirePermission)
            val mappedCode = getRequestCodeFor(requirePermission)
            // The request is asynchronous, and the later result is reported with the
            // pendingRequestCode stored next; a second check before that result arrives would
            // replace it.
            requestPermissions(arrayOf<String>(requirePermission), mappedCode)
            pendingRequestCode = requestCode
            return false
        }
        pendingRequestCode = -1
        return true
    }

    /**
     * From API 29 write access is reported as granted without asking.
     */
    protected fun checkWritePermission(requestCode: Int = -1): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode)
        } else {
            pendingRequestCode = -1
            return true
        }
    }

    protected fun checkReadWritePermission(requestCode: Int = -1): Boolean {
        // Below API 29 the write permission is requested. From 29 to 32 the read permission is
        // requested. From 33 access is reported as granted without any request.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode)
        } else {
            pendingRequestCode = -1
            true
        }
    }

    /**
     * API 33 and up asks for READ_MEDIA_AUDIO, 29 to 32 asks for READ_EXTERNAL_STORAGE, and below
     * 29 asks for WRITE_EXTERNAL_STORAGE.
     */
    protected fun checkMediaAudioPermission(requestCode: Int = -1): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkPermission(Manifest.permission.READ_MEDIA_AUDIO, requestCode)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode)
        } else {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode)
        }
    }

    /**
     * From API 33 no permission is requested and true is returned; 29 to 32 asks for
     * READ_EXTERNAL_STORAGE, and below 29 asks for WRITE_EXTERNAL_STORAGE.
     */
    protected fun checkMediaImagePermission(requestCode: Int = -1): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pendingRequestCode = -1
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode)
        } else {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode)
        }
    }

    fun getFragment(id: Int): Fragment? {
        return supportFragmentManager.findFragmentById(id)
    }

    /**
     * Whether the activity is between onResume and onPause.
     */
    protected val isResumedState: Boolean
        protected get() = resumed
    val resultLauncher: ActivityResultLauncher<Intent>
        get() = launcher

    /**
     * When closePopup is true the dialog offers the app settings screen, and when false it offers
     * a retry. Back presses and outside taps cannot dismiss it, so one of its buttons must be
     * used.
     */
    protected fun showPermissionDialog(requirePermission: String, closePopup: Boolean) {
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(R.string.need_permission)
        if (closePopup) {
            builder.setPositiveButton(R.string.setting) { dlg: DialogInterface?, which: Int ->
                var intent: Intent
                try {
                    // Opens this app's details page in system settings through launcher.
                    intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:$packageName"))
                        .addCategory(Intent.CATEGORY_DEFAULT)
                    launcher.launch(intent)
                } catch (anfe: ActivityNotFoundException) {
                    anfe.printStackTrace()
                    // Falls back to the general application list when no activity handles the
                    // details page.
                    intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                    launcher.launch(intent)
                }
            }
        } else {
            builder.setPositiveButton(R.string.try_again) { dlg: DialogInterface?, which: Int -> val requestCode = getRequestCodeFor(requirePermission)
                // Re-requests with the same fixed code, and pendingRequestCode is left as is, so
                // the new result is reported with the same subclass code.
                ActivityCompat.requestPermissions(this, arrayOf<String>(requirePermission), requestCode)
            }
        }
        // Only a stored code equal to REQUEST_READ_AUDIO gets a Close button that just dismisses
        // the dialog; with any other code, including the default -1, the negative button finishes
        // the activity.
        if (pendingRequestCode == REQUEST_READ_AUDIO) {
            builder.setNegativeButton(R.string.close, null)
        } else {
            builder.setNegativeButton(R.string.exit) { dlg: DialogInterface?, which: Int -> finish() }
        }
        builder.setCancelable(false)
        builder.show()
    }

    companion object {
        /**
         * Codes sent to the system run from 110 to 113, and onRequestPermissionsResult and
         * getRequestCodeFor both rely on these values matching.
         */
        const val REQUEST_CODE_BASE = 108
        const val REQUEST_WRITE_STORAGE = REQUEST_CODE_BASE + 2
        const val REQUEST_READ_STORAGE = REQUEST_CODE_BASE + 3
        const val REQUEST_READ_IMAGES = REQUEST_CODE_BASE + 4
        const val REQUEST_READ_AUDIO = REQUEST_CODE_BASE + 5
    }
}
