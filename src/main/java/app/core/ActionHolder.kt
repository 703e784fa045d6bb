/*
 * ActionHolder uses the integer good_dog to choose which of several unrelated roles it plays, and
 * target holds the object that role works on. As a confirm listener it reacts to dialog buttons on
 * a few activities. As a Gson ObjectConstructor it builds instances either with UnsafeAllocator or
 * with a no-argument Constructor. With tag 2, which the secondary constructor sets, target is a
 * suspend producer block that collectTo runs. Each tag must be paired with a target of the type
 * its branch casts to, because the branches cast target unchecked and a mismatch throws
 * ClassCastException.
 */
package app.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import app.nortemex.handler.ConfirmClickListener
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.reflect.ReflectionHelper
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.BaseActivity
import com.brarorio.nortemex.activity.MagicSettingActivity
import com.brarorio.nortemex.activity.PaintDraftActivity
import com.brarorio.nortemex.activity.SimpleWebviewActivity
import com.brarorio.nortemex.widget.ConfirmListener
import kotlinx.coroutines.channels.ProducerScope
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

class ActionHolder(
    val good_dog: Int, val target: Any
) : ConfirmCallback, ObjectConstructor<Any?>, ConfirmListener {

    /**
     * Tags the holder with 2, so that collectTo and toString treat target as the producer block.
     */
    constructor(block: suspend ProducerScope<Any?>.() -> Unit) : this(2, block)

    override fun onCancel() {
        // Only tag 8 reacts to cancel. It asks again through a confirm dialog, passing 0 and this
        // holder to ConfirmClickListener. Every other tag ignores cancel.
        when (good_dog) {
            8 -> {
                val activity = target as PaintDraftActivity
                ConfirmDialog.showConfirm(activity,
                    activity.getString(R.string.paint_draft_clear_tips), ConfirmClickListener(
                    0, this
                ))
            }
        }
    }

    override fun onConfirm() {
        // Tags 0 and 1 both go to requestOverlayPermission, which splits them again there. Any tag
        // not listed falls into the web view branch, so target must then be a
        // SimpleWebviewActivity.
        when (good_dog) {
            0, 1 -> requestOverlayPermission()

            7 -> MagicSettingActivity.navigateBack(target as MagicSettingActivity)

            8 -> (target as PaintDraftActivity).finish()

            else -> SimpleWebviewActivity.navigateBack(target as SimpleWebviewActivity)
        }
    }

    fun requestOverlayPermission() {
        when (good_dog) {
            // With tag 0 the activity must also implement EntityCallback. The instructions layout
            // is shown before the read-image permission request is made with request code 2.
            0 -> {
                (target as Activity).apply {
                    // 显示权限和存储相关说明
                    (this as EntityCallback).showPermissionInstructions(R.layout.tips_permission_instructions)

                    ActivityCompat.requestPermissions(
                        this, arrayOf(StorageUtil.getReadImagePermission()),
                        2
                    )
                }
            }

            else -> (target as Activity).apply {
                // Any non-zero tag that reaches here opens the system overlay-permission screen
                // for this app's own package. The result comes back to the activity under request
                // code 2001.
                val uri = Uri.parse("package:$packageName")
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        uri
                    ),
                    2001
                )
            }
        }
    }

    /**
     * Tag 5 treats target as a Class and allocates it without running any constructor, and other
     * tags treat it as a no-argument Constructor. Failures are rethrown as RuntimeException. For
     * InvocationTargetException the cause is unwrapped, so callers see the exception thrown inside
     * the constructor itself.
     */
    override fun construct(): Any? = when (good_dog) {
        5 -> {
            val type = target as Class<*>
            try {
                UnsafeAllocator.INSTANCE.newInstance(type)
            } catch (e: Exception) {
                throw RuntimeException(
                    "Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                    e
                )
            }
        }

        else -> {
            val constructor = target as Constructor<*>
            try {
                constructor.newInstance()
            } catch (e: InstantiationException) {
                throw RuntimeException(
                    "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args",
                    e
                )
            } catch (e: InvocationTargetException) {
                throw RuntimeException(
                    "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args",
                    e.cause
                )
            } catch (e: IllegalAccessException) {
                throw RuntimeException(
                    "Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                    e
                )
            }
        }
    }

    /**
     * Runs the stored block with scope as its receiver. If the block returns while scope can still
     * accept sends, it ended without waiting for the channel to close, and an
     * IllegalStateException is thrown.
     */
    suspend fun collectTo(scope: ProducerScope<Any?>) {
        @Suppress("UNCHECKED_CAST")
        (target as suspend ProducerScope<Any?>.() -> Unit).invoke(scope)
        // The block has to end with awaitClose, which keeps the channel open until it is closed
        if (!scope.isClosedForSend) {
            throw IllegalStateException(
                "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\n" +
                    "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
                    "See callbackFlow API documentation for the details."
            )
        }
    }

    fun flowDescription(): String {
        // The result reads, for example, ActionHolder[capacity=-2]. The capacity text is fixed and
        // reads no field.
        val props = ArrayList<String>(4)
        props.add("capacity=-2")
        return javaClass.simpleName + "[" + props.joinToString(", ") + "]"
    }

    /**
     * Only tag 2 gets the block form, for example block[…] -> ActionHolder[capacity=-2]. Every
     * other tag falls back to the default Any.toString.
     */
    override fun toString(): String = when (good_dog) {
        2 -> "block[$target] -> " + flowDescription()
        else -> super.toString()
    }

    private fun releaseFirst() {}

    private fun releaseSecond() {}
}
