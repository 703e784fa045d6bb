package app.core

/** A screen that can show the permission explanation layout while the system permission dialog is up. */
interface EntityCallback {
    fun showPermissionInstructions(layoutId: Int)
}
