/*
 * Abstract base for activities that need storage write access. ensureStoragePermissionWithCode
 * returns true when no runtime request applies, which is below Android 6 and from Android 10 up,
 * or when the permission is already granted. Otherwise it requests WRITE_EXTERNAL_STORAGE, keeps
 * the caller's code in pendingRequestCode and returns false. The answer reaches
 * onRequestPermissionsResult, which calls the subclass's onPermissionGranted or onPermissionDenied
 * with that stored code. On denial it also shows a dialog that offers settings or a retry, along
 * with an exit button.
 */
package com.evmelio.photo.surgery;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public abstract class StoragePermissionActivity extends AppCompatActivity {
    static final String TAG = "a";
    static final int REQUEST_APP_SETTINGS = 108; // 대화상자에서 설정으로 이동
    static final int REQUEST_RESERVED = 109;
    /**
     * The codes sent to the system are always 110 or 111, chosen by permission. The caller's own
     * code is kept in pendingRequestCode and never reaches the system.
     */
    static final int REQUEST_WRITE_STORAGE = 110; // 저장소 쓰기 권한 요청
    static final int REQUEST_READ_STORAGE = 111; // 저장소 읽기 권한 요청
    /**
     * -1 means no caller code is pending, and it is what ensureStoragePermission passes.
     */
    private int pendingRequestCode = -1;
    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestPermissionIfNeeded(String perm, int requestCode) {
        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED){
            boolean show_rationale = shouldShowRequestPermissionRationale(perm);
            int real_request = permissionRequestCode(perm);
            requestPermissions(new String[]{perm}, real_request);
            pendingRequestCode = requestCode;
            return false;
        }
        pendingRequestCode = -1;
        return true;
    }

    /**
     * READ_EXTERNAL_STORAGE maps to 111; any other permission string, WRITE included, maps to 110.
     */
    private int permissionRequestCode(String perm) {
        int real_request = REQUEST_WRITE_STORAGE;
        if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            real_request = REQUEST_READ_STORAGE;
        } else if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            real_request = REQUEST_WRITE_STORAGE;
        }
        return real_request;
    }

    protected boolean ensureStoragePermission() {
        return ensureStoragePermissionWithCode(-1);
    }

    /**
     * Example on Android 9, not yet granted, with code 5: WRITE is requested with 110,
     * pendingRequestCode becomes 5, and false is returned; the later callback then gets 5. On
     * Android 10 or later, true is returned without asking.
     */
    protected boolean ensureStoragePermissionWithCode(int requestCode) {
        // Below Android 6 the permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingRequestCode = -1;
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
        }
        // Android 10 이상에서는 권한을 요청하지 않음
        pendingRequestCode = -1;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 108 and 109 are not handled here and go to the default branch, as does any other
        // code.
        switch (requestCode) {
        case REQUEST_WRITE_STORAGE:
            // A null or empty grantResults is treated as a denial.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                onPermissionGranted(pendingRequestCode); // 권한을 가지게 됨
            } else {
                // After a denial, a false rationale flag means the system will not show the prompt
                // again, so the dialog offers the settings screen; a true flag gets a retry button
                // instead.
                boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!explain) {
                    showPermissionDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                } else {
                    showPermissionDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
                    // 저장소 접근권한 반드시 필요
                }
                // This is called right after the dialog is shown, without waiting for a button. If
                // a later retry is granted, onPermissionGranted arrives through this same method
                // with the same pendingRequestCode.
                onPermissionDenied(pendingRequestCode);
            }
            break;
        case REQUEST_READ_STORAGE:
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                onPermissionGranted(pendingRequestCode); // 권한을 가지게 됨
            } else {
                // ensureStoragePermissionWithCode only ever requests WRITE, so this branch runs
                // only when a request is made with code 111, such as a retry from a READ dialog.
                boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (!explain) {
                    showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, true);
                } else {
                    showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, false);
                    // 저장소 접근권한 반드시 필요
                }
                onPermissionDenied(pendingRequestCode);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }

    // 권한 허용됨
    abstract void onPermissionGranted(int request);
    // 권한 거부
    abstract void onPermissionDenied(int request);

    /**
     * The dialog cannot be dismissed by tapping outside it or pressing back; the negative button
     * finishes the activity.
     */
    protected void showPermissionDialog(final String permission, boolean hasSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.need_permission);
        if (hasSettings) {
            builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int which){
                    try {
                        // Opens this app's details page. If no activity can handle that, it falls
                        // back to the general application list, with the same request code.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_APP_SETTINGS);
                    } catch (ActivityNotFoundException aa) {
                        aa.printStackTrace();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivityForResult(intent, REQUEST_APP_SETTINGS);
                    }
                }
            });
        } else {
            builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int which){
                    // The retry asks again with the code for this permission, so the answer comes
                    // back to onRequestPermissionsResult; pendingRequestCode is left unchanged.
                    int real_request = resolveRequestCode(StoragePermissionActivity.this, permission);
                    ActivityCompat.requestPermissions(StoragePermissionActivity.this, new String[] { permission }, real_request);
                }
            });
        }

        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which){
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Static bridge that lets the anonymous listener reach the private code mapping.
     */
    static int resolveRequestCode(StoragePermissionActivity activity, String perm){
        return activity.permissionRequestCode(perm);
    }
}
