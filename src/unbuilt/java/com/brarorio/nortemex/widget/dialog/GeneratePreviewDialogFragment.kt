/*
 * Builds a preview-choice dialog with three horizontal lists: two static image types, two animated
 * types (a GIF and a HEIC type) and one MP4 item. onViewCreated fills each list and binds it to
 * its own RecyclerView through a GeneratePreviewAdapter. Each adapter gets a
 * GeneratePreviewItemHandler tagged 0, 1 or 2 so the handler can tell the lists apart.
 * onViewCreated also makes a fresh timestamped folder under the app cache, and onDestroy deletes
 * it.
 */
package com.brarorio.nortemex.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.handlers.GeneratePreviewItemHandler
import app.io.FileUtils
import app.preview.ActionItem
import app.preview.PreviewType
import com.brarorio.nortemex.R
import com.brarorio.nortemex.adapter.GeneratePreviewAdapter
import com.brarorio.nortemex.home.ClickDispatcher
import java.io.File

class GeneratePreviewDialogFragment : DialogFragment() {
    /**
     * The three lists are owned by the fragment and handed to the adapters directly, so the lists
     * the adapters show are these same objects.
     */
    val mp4ActionItemList: ArrayList<ActionItem> = ArrayList()
    val staticActionItemList: ArrayList<ActionItem> = ArrayList()
    val dynamicActionItemList: ArrayList<ActionItem> = ArrayList()
    /**
     * Set only when the folder was really created in onViewCreated, so onDestroy never deletes a
     * folder this fragment did not make; stays null if creation fails.
     */
    var previewTempDir: File? = null
    lateinit var recyclerStaticImages: RecyclerView
    lateinit var recyclerDynamicImages: RecyclerView
    lateinit var recyclerMp4: RecyclerView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Replaces the default window background with the app's dialog drawable, so the dialog's
        // outline comes from that resource.
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_background)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_generate_preview, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The exists() check skips the delete when the folder is already gone or was never
        // created.
        if (previewTempDir?.exists() == true) {
            previewTempDir?.let { dir -> FileUtils.delete(dir) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Always 2 static + 2 dynamic + 1 mp4
        staticActionItemList.clear()
        staticActionItemList.add(ActionItem(PreviewType.IMAGE_WITH_BG))
        staticActionItemList.add(ActionItem(PreviewType.IMAGE_DRAW_ONLY))
        dynamicActionItemList.clear()
        dynamicActionItemList.add(ActionItem(PreviewType.DRAW_GIF))
        dynamicActionItemList.add(ActionItem(PreviewType.IMAGE_HEIC))
        mp4ActionItemList.clear()
        mp4ActionItemList.add(ActionItem(PreviewType.VIDEO_MP4))
        recyclerStaticImages = view.findViewById(R.id.recycler_static_images)
        recyclerStaticImages.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The second handler argument (0 static, 1 dynamic, 2 mp4) is what lets one handler class
        // serve all three lists.
        recyclerStaticImages.adapter = GeneratePreviewAdapter(staticActionItemList, GeneratePreviewItemHandler(this, 0))
        recyclerDynamicImages = view.findViewById(R.id.recycler_dynamic_images)
        recyclerDynamicImages.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerDynamicImages.adapter = GeneratePreviewAdapter(dynamicActionItemList, GeneratePreviewItemHandler(this, 1))
        recyclerMp4 = view.findViewById(R.id.recycler_mp4)
        recyclerMp4.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerMp4.adapter = GeneratePreviewAdapter(mp4ActionItemList, GeneratePreviewItemHandler(this, 2))
        // The close button goes through the shared ClickDispatcher with case 2 and this fragment.
        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener(ClickDispatcher(2, this))
        // The millisecond timestamp in the name gives each dialog instance its own folder, so
        // leftovers from an earlier instance are not reused.
        val cacheDir = File(requireContext().cacheDir, "preview_temp_${System.currentTimeMillis()}")
        // mkdirs() returns false both on failure and when the folder already exists; in either
        // case previewTempDir stays null and nothing is cleaned up later.
        if (cacheDir.mkdirs()) {
            previewTempDir = cacheDir
        }
    }
}
