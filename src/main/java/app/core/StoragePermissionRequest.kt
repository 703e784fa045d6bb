package app.core

import android.app.Activity
import androidx.core.app.ActivityCompat

/**
 * Confirm action of StorageUtil.requestStoragePermission: asks for the write permission with the
 * caller's request code; the result comes back to the activity's onRequestPermissionsResult.
 */
class StoragePermissionRequest(val activity: Activity, val requestCode: Int) : ConfirmCallback {
    override fun onConfirm() {
        ActivityCompat.requestPermissions(activity, arrayOf(StorageUtil.getWritePermission()), requestCode)
    }
}
