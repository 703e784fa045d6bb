/*
 * Displays a processed style image from the file path passed in the intent and offers actions on
 * it. The user can save a copy to the gallery, share that copy, publish it when the upload switch
 * allows, or open the canvas with the copy set as its background. Save and share run behind
 * RewardGate. saveToAlbum is the shared step that copies the file into DCIM, requests a media scan
 * and returns the new path or null. The upload button's visibility follows SwitchConfig, applied
 * at creation and again after each config fetch on resume.
 */
package com.brarorio.nortemex.home

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import background.BackgroundConfigStore
import background.BackgroundType
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.BaseActivity
import publish.PublishGateway
import publish.SwitchConfig
import app.reward.ImageFormat
import app.reward.RewardGate
import app.core.StorageUtil

/**
 * 风格加工结果页：展示出图，支持返回 / 上传 / 分享 / 保存到相册，或带图进入画板。
 */
class StyleResultActivity : BaseActivity() {

    private var resultPath: String = ""
    private var styleName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_style_result)

        // Missing extras become empty strings. An empty path leaves the image blank and makes
        // later saves fail, and an empty name falls back to the default title.
        resultPath = intent.getStringExtra("extra_result_path").orEmpty()
        styleName = intent.getStringExtra("extra_style_name").orEmpty()

        findViewById<View>(R.id.result_back).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.result_title).text =
            if (styleName.isNotEmpty()) styleName else getString(R.string.workshop_result_title)

        val image = findViewById<ImageView>(R.id.result_image)
        BitmapFactory.decodeFile(resultPath)?.let { image.setImageBitmap(it) }

        findViewById<View>(R.id.result_save).setOnClickListener { saveToAlbumGated() }
        findViewById<View>(R.id.result_share).setOnClickListener { share() }
        // 上传按钮仅在开关打开时显示（见 applyUploadSwitch）。
        findViewById<View>(R.id.result_upload).setOnClickListener { upload() }
        // 以动图模式带图进入画板。
        findViewById<View>(R.id.result_animate).setOnClickListener { enterCanvasWithImage("animate") }
        // 编辑：以绘画模式带图进入画板。
        findViewById<View>(R.id.result_edit).setOnClickListener { enterCanvasWithImage("paint") }
        // Applied once from the current cached switch value, so the button is correct before the
        // fetch in onResume completes.
        applyUploadSwitch()
    }

    override fun onResume() {
        super.onResume()
        // 刷新开关配置后重新应用上传按钮的可见性。
        SwitchConfig.fetchConfig { applyUploadSwitch() }
    }

    private fun applyUploadSwitch() {
        findViewById<View>(R.id.result_upload).visibility =
            if (SwitchConfig.uploadEnabled) View.VISIBLE else View.GONE
    }

    /** 把风格加工图保存到相册并设为底图，再以 [entryMode] 进画板。 */
    private fun enterCanvasWithImage(entryMode: String) {
        // Every call writes a new gallery copy and shows the saved toast. When saving fails, the
        // canvas still opens, just without a new background.
        val album = saveToAlbum() // 保存成功才用作底图
        if (album != null) {
            BackgroundConfigStore.save(
                com.brarorio.nortemex.paint.BackgroundInfoConfig(
                    0, android.net.Uri.fromFile(java.io.File(album)).toString(),
                    BackgroundType.ImageCenter, 0f
                )
            )
        }
        startActivity(Intent(this, com.brarorio.nortemex.activity.NorteMexActivity::class.java).apply {
            putExtra("entry_mode", entryMode)
        })
    }

    private fun saveToAlbum(): String? = runCatching {
        val dir = StorageUtil.getDcimPath(this)
        // The millisecond timestamp keeps names distinct, since copyTo without overwrite throws if
        // the target already exists.
        val outFile = java.io.File(dir, "style_${System.currentTimeMillis()}.jpg")
        java.io.File(resultPath).copyTo(outFile)
        StorageUtil.scanFile(this, outFile)
        // Reached only after the copy succeeded, so the toast never shows on failure.
        Toast.makeText(this, R.string.result_saved_tips, Toast.LENGTH_SHORT).show()
        outFile.absolutePath
    }.onFailure { it.printStackTrace() }.getOrNull()

    /** 保存到相册：经激励门槛后保存，保存失败时交给 RewardGate 处理。 */
    private fun saveToAlbumGated() {
        RewardGate.runIfRewarded(this, ImageFormat.STILL_IMAGE) {
            if (saveToAlbum() == null) RewardGate.countDailyExport(this)
        }
    }

    /** 分享：经激励门槛后先保存到相册，再通过 MediaStore 的 content URI 调起系统分享。 */
    private fun share() {
        RewardGate.runIfRewarded(this, ImageFormat.STILL_IMAGE) {
            val saved = saveToAlbum()
            if (saved == null) {
                RewardGate.countDailyExport(this)
                return@runIfRewarded
            }
            // The lookup needs the scan to have indexed the copy. Until then it returns null, and
            // the user is told to share from the gallery instead.
            val uri = queryMediaStoreUri(saved)
            if (uri != null) {
                startActivity(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "image/jpeg"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }.let { Intent.createChooser(it, null) }
                )
            } else {
                Toast.makeText(this, R.string.result_share_from_album, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 根据文件绝对路径查询 MediaStore 得到可分享的 content URI（需相册留存已扫描入库）。 */
    private fun queryMediaStoreUri(filePath: String): Uri? = runCatching {
        // Matches the DATA column against the exact absolute path returned by saveToAlbum, then
        // builds the content URI from the first row's _ID.
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DATA}=?",
            arrayOf(filePath),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0).toString())
            } else null
        }
    }.getOrNull()

    /** 上传：开关关闭时只刷新按钮可见性。 */
    private fun upload() {
        // The switch can turn off after the button was shown, so it is checked again here and the
        // stale button is hidden.
        if (!SwitchConfig.uploadEnabled) {
            applyUploadSwitch()
            return
        }
        PublishGateway.publish(resultPath, styleName, false, null)
    }
}
