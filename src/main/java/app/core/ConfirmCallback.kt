package app.core

/**
 * The action a confirm dialog runs on "yes" (ConfirmDialogClickListener kind 3 and others):
 * ActionHolder 0/1 (read-image / overlay permission), StoragePermissionRequest (write permission).
 */
fun interface ConfirmCallback {
    fun onConfirm()
}
