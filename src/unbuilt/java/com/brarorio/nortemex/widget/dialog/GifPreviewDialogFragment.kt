/*
 * Shows the result of a GIF export: file title, size and a preview, plus publish, close, GIF,
 * live-photo, delete and share buttons. When animationMode is above zero, an animated preview is
 * drawn on a SurfaceView by a NativeSurfaceRender. The native renderer is started when the dialog
 * is built and stopped in callbackAnimationStop. Native progress callbacks can arrive off the UI
 * thread, so they are posted through mainHandler before they touch the title. Cancelling or
 * dismissing the dialog calls stopPreview, which stops the native GIF job and the animation at
 * most once.
 */
package com.brarorio.nortemex.widget.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.handlers.GifPreviewClickListener
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.R
import com.brarorio.nortemex.`object`.ObjectActionInfo
import com.brarorio.nortemex.render.NativeSurfaceRender
import publish.SwitchConfig

class GifPreviewDialogFragment : DialogFragment(), NorteMexNative.IProgressCallBack {
    /**
     * Handler() with no argument binds to the looper of the thread that builds the fragment, and
     * progress updates are posted here.
     */
    val mainHandler = Handler()

    var actionInfos: Array<ObjectActionInfo>? = null
    var actionIndex = 0;
    var min = 1
    var max: Int = 1
    @Volatile
    var isStart: Boolean = false
    /**
     * Guard flag for stopPreview; once true, further stop calls do nothing.
     */
    var stopped: Boolean? = false
    /**
     * Read by updatePublishButton; it must be set before onCreateDialog, or updatePublishButton
     * called again afterwards, for the button to show.
     */
    var publishOk: Boolean? = false
    var animationMode: Int = 0

    var animateSurfaceView: SurfaceView? = null
    var nativeSurfaceRender: NativeSurfaceRender? = null
    var gifPreview: ImageView? = null
    var title: TextView? = null
    var fileSize: TextView? = null
    var btnPublish: Button? = null
    var scale: Float = 1f
    var savedFilePath: String? = null


    fun stopPreview() {
        // Cancelling a dialog is followed by a dismiss, so onCancel and onDismiss can both get
        // here; the flag keeps exitGifProcess from running twice.
        if (stopped == true) return
        stopped = true
        NorteMexNative.exitGifProcess()
        callbackAnimationStop()
    }

    fun callbackAnimationStop() {
        // Acts only while the surface is visible; it is hidden at the end, so a second call is a
        // no-op. In the static mode the surface is never looked up, and this check fails at once.
        if (animateSurfaceView?.visibility == View.VISIBLE) {
            try {
                if (nativeSurfaceRender != null) {
                    Log.i("EglSample", "onStop()")
                    NativeSurfaceRender.nativeOnStop()
                }
                // Detaching the renderer from the holder stops later surface events from reaching
                // the stopped native renderer.
                animateSurfaceView?.holder?.removeCallback(nativeSurfaceRender)
                animateSurfaceView?.visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Publish is only offered when allowed for this result and uploads are enabled
    fun updatePublishButton() {
        // Returns early if the button is not inflated yet, so calling this before onCreateDialog
        // changes nothing.
        val button = btnPublish ?: return
        button.visibility = if (publishOk == true && SwitchConfig.uploadEnabled) View.VISIBLE else View.GONE
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_gif_preview, null)!!
        title = view.findViewById(R.id.tv_gif_title_file_saved)
        val gifTitleFilePath = view.findViewById<TextView>(R.id.tv_gif_title_file_saved_path)
        fileSize = view.findViewById(R.id.tv_gif_file_size)

        gifPreview = view.findViewById(R.id.gif_preview)

        if (animationMode > 0) {

            animateSurfaceView = view.findViewById(R.id.animte_preview_surfaceview)
            val imgWidth = resources.getDimension(R.dimen.dp256)
            val dm = requireContext().resources.displayMetrics
            // Scales the base size by the screen's width-to-height ratio and uses it as the
            // surface width. Example: a 1080×2160 screen and a 768 px dimension give 0.5 × 768 =
            // 384 px.
            val imgHeight = dm.widthPixels.toFloat() / dm.heightPixels * imgWidth
            var layoutParams: ViewGroup.LayoutParams? = animateSurfaceView?.layoutParams
            layoutParams?.width = imgHeight.toInt()
            animateSurfaceView?.layoutParams = layoutParams

            nativeSurfaceRender = NativeSurfaceRender()
            // The renderer is added as the holder callback before nativeOnStart, so it is in place
            // when the surface is created.
            animateSurfaceView?.holder?.addCallback(nativeSurfaceRender)

            if (nativeSurfaceRender != null) {
                Log.i("EglSample", "onStart()")
                NativeSurfaceRender.nativeOnStart()
            }

        }

        val btnChooseGif = view.findViewById<Button>(R.id.btn_gif)
        val btnChooseHeic = view.findViewById<Button>(R.id.btn_livephoto)
        val btnShare = view.findViewById<Button>(R.id.btn_share)
        val btnDelete = view.findViewById<Button>(R.id.btn_delete)
        val btnClose = view.findViewById<ImageButton>(R.id.imgbtn_close)
        btnPublish = view.findViewById(R.id.btn_publish)
        // Each button gets its own GifPreviewClickListener with a distinct case number (0 to 5),
        // so one listener class serves all buttons.
        btnPublish?.setOnClickListener(GifPreviewClickListener(this, 0))
        // Called right after btnPublish is assigned so the button's visibility is set before the
        // dialog is first shown.
        updatePublishButton()

        btnClose.setOnClickListener(GifPreviewClickListener(this, 1))
        btnChooseGif.setOnClickListener(GifPreviewClickListener(this, 2))

        btnChooseHeic.setOnClickListener(GifPreviewClickListener(this, 3))
        btnDelete.setOnClickListener(GifPreviewClickListener(this, 4))
        btnShare.setOnClickListener(GifPreviewClickListener(this, 5))

        builder.setView(view)

        return builder.create()
    }

    /**
     * The progress value is stored but not used; any callback just shows the shared "processing"
     * title.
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
