/*
 * Shows a titled yes/no alert. The positive button runs the caller's listener, which may be null,
 * and the negative button gets a DismissClickListener built with 0.
 */
package app.core

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.brarorio.nortemex.R

/**
 * 通用确认/提示弹窗。
 */
object ConfirmDialog {

    @JvmStatic
    fun showConfirm(ctx: Context, content: String, onYes: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(ctx)
            .setTitle(R.string.dialog_tips)
            .setMessage(content)
            .setPositiveButton(R.string.dialog_btn_yes, onYes)
            .setNegativeButton(R.string.dialog_btn_no, DismissClickListener(0))
            .show()
    }

}
