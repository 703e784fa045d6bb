/*
 * Shows the result of a HEIC export with its title, size, preview and close, done, delete and
 * share buttons. Each button is bound to a HeicPreviewClickListener with its own case number.
 * Native progress callbacks are posted to the handler's thread and only switch the title to the
 * shared "processing" text. Cancelling or dismissing the dialog calls stopPreview, which stops the
 * native HEIC job at most once.
 */
package com.brarorio.nortemex.widget.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.handlers.HeicPreviewClickListener
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.R

class HeicPreviewDialogFragment : DialogFragment(), NorteMexNative.IProgressCallBack {
    /**
     * Handler() with no argument binds to the looper of the thread that builds the fragment, so
     * posted progress updates run there.
     */
    val mainHandler = Handler()
    var initialExit: Boolean? = false

    var title: TextView? = null
    var fileSize: TextView? = null
    private var stopped: Boolean? = false
    private fun stopPreview() {
        // onCancel is followed by onDismiss, so this guard keeps exitHeicProcess to a single call
        // per dialog.
        if (stopped == true) return
        stopped = true
        NorteMexNative.exitHeicProcess()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_heic_preview, null)!!
        title = view.findViewById(R.id.tv_heic_title_file_saved)
        val heicTitleFilePath = view.findViewById<TextView>(R.id.tv_heic_title_file_saved_path)
        fileSize = view.findViewById(R.id.tv_heic_file_size)
        val heicPreview = view.findViewById<ImageView>(R.id.heic_preview)
        val btnHeicDone = view.findViewById<Button>(R.id.btn_heic_done)
        val btnHeicShare = view.findViewById<Button>(R.id.btn_heic_share)
        val btnHeicDelete = view.findViewById<Button>(R.id.btn_heic_delete)
        val btnHeicClose = view.findViewById<ImageButton>(R.id.imgbtn_heic_close)

        // Case numbers 0 to 3 let one HeicPreviewClickListener class tell the four buttons apart.
        btnHeicClose.setOnClickListener(HeicPreviewClickListener(this, 0))
        btnHeicDone.setOnClickListener(HeicPreviewClickListener(this, 1))
        btnHeicDelete.setOnClickListener(HeicPreviewClickListener(this, 2))
        btnHeicShare.setOnClickListener(HeicPreviewClickListener(this, 3))

        builder.setView(view)

        return builder.create()
    }

    /**
     * The progress value is ignored; every callback only sets the title to the shared "processing"
     * text.
     */
    private inner class ProgressRunnable(val ret: Int) : Runnable {
        override fun run() {
            title?.setText(R.string.dialog_shared_processing)
        }
    }

    override fun progressCallBack(i: Int) {
        mainHandler.post(ProgressRunnable(i))
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        stopPreview()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        stopPreview()
    }
}
