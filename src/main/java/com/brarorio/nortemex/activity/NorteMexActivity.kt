/*
 * Runs the whiteboard drawing screen. onCreate binds the layout, sends each toolbar control to an
 * indexed click listener, and wires the texture view, touch layer and shared dialogs. It then
 * loads cached strokes and the background into the native engine, reposting itself on short delays
 * until the engine reports ready. Tool actions call the native GL layer and update brushConfig and
 * backgroundConfig, which the save and restore steps read later. Animate mode swaps the paint dock
 * for the object menu and shows movable entities, with selection frames in a layer above them.
 * Picker, permission and screen-capture results come back through request codes;
 * pendingPickRequest and pendingFormat carry the intended action across a permission request.
 */
package com.brarorio.nortemex.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.brarorio.nortemex.data.TaskRunnable
import androidx.appcompat.app.AlertDialog
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.R
import com.brarorio.nortemex.data.AppGlobals
import com.brarorio.nortemex.data.ThumbnailSaveTask
import com.brarorio.nortemex.data.PaintDraftManager
import com.brarorio.nortemex.paint.BackgroundInfoConfig
import com.brarorio.nortemex.paint.BrushInfoConfig
import com.brarorio.nortemex.widget.ObjectAnimateMenu
import com.brarorio.nortemex.widget.ObjectImageListView
import com.brarorio.nortemex.widget.TouchView
import com.brarorio.nortemex.widget.WhiteboardTextureView
import com.brarorio.nortemex.widget.dialog.BrushDialogFragment
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment
import com.brarorio.nortemex.widget.dialog.GifSettingsDialogFragment
import com.brarorio.nortemex.widget.dialog.ProgressLoadingDialogFragment
import com.brarorio.nortemex.widget.dialog.StickerCropDialogFragment
import com.brarorio.nortemex.widget.dialog.WhiteboardResultDialogFragment
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import app.handler.ActivityRefreshAction
import app.handler.AnalyticsUploader
import app.handler.CallbackRelay
import app.handler.CancelRestoreListener
import app.handler.CanvasActionHandler
import app.handler.DetectObjectEditor
import app.handler.DialogClickListener
import app.nortemex.handler.DialogFragmentProvider
import app.handler.ExportRunnable
import app.handler.NorteMexClickListener
import app.handler.PageSaveTask
import app.handler.PaintToolListener
import app.handler.SlideInAnimationListener
import app.handler.TouchInterceptLayout
import app.handler.WhiteboardStatusListener
import app.util.AppHelper
import app.nortemex.handler.BackgroundTask
import app.core.DebugLogger
import app.core.BitmapLoader
import app.core.EntityCallback
import app.core.StorageUtil
import app.core.ConfirmDialog
import app.ui.dialogs.PrivacyAgreementDialog
import overlay.CirclePoint
import overlay.EntitiesView
import overlay.EntityListener
import overlay.EntityState
import overlay.LayoutSize
import overlay.ObjectItemView
import overlay.RangeCircleSelectView
import overlay.RangeSelectable
import overlay.StickerItemView
import overlay.TouchState
import stroke.BrushStroke
import background.BackgroundType
import brush.BrushDefaults
import background.BackgroundConfigStore
import app.ad.RewardedAdGateway
import analytics.Analytics
import analytics.AnalyticsRunnable
import app.core.ActionHolder
import app.reward.ImageFormat
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment

/**
 * Serves as the entity delegate itself. Scale, flip, move and state events are passed on to the
 * object animate menu only when that container really is an ObjectAnimateMenu, while selection and
 * edit requests are handled in this class.
 */
class NorteMexActivity : BaseActivity(), EntityListener, EntityCallback {
    lateinit var tvSave: TextView
    lateinit var zoomResetText: TextView
    lateinit var dockDivider: View
    /**
     * Toggled by the eraser button. While it is true, choosing the pen clicks the eraser button
     * again to switch it off. The value also chooses output type 1 instead of 0 for the native
     * paint texture and for brushConfig.outType.
     */
    var eraserActive = false
    lateinit var objectImageList: ObjectImageListView
    lateinit var selectionContainer: TouchInterceptLayout
    lateinit var entitiesView: EntitiesView
    /**
     * The single entity whose selection frame is showing. selectEntity deselects the previous
     * holder before replacing it. Leaving animate mode removes this entity from the entities layer
     * and sets the field back to null.
     */
    @JvmField var selectedEntity: RangeSelectable? = null
    /**
     * Sticker views keyed by a string. exitObjectAnimateMode releases each one, removes it from
     * the entities layer and then clears the map, so every value must be non-null by then or the
     * !! there throws.
     */
    @JvmField val entityViews: HashMap<String?, StickerItemView?> = HashMap<String?, StickerItemView?>()
    @JvmField var pendingEntity: RangeCircleSelectView? = null
    lateinit var panModeText: TextView
    /**
     * Picker request codes that onActivityResult matches against; pendingPickRequest holds one of
     * them while a read permission is being requested.
     */
    val REQUEST_PICK_BACKGROUND = 1002
    var uiHandler: Handler? = null
    /**
     * Posted to uiHandler refreshIntervalMs after each resume and removed in onPause, so it only
     * runs while the screen is in the foreground.
     */
    var refreshTask: TaskRunnable? = null

    /**
     * Backing field for the unused property near the end of the class. It is separate from the
     * retryCount parameters that the engine-ready retry methods receive.
     */
    var retryCount = 0

    /**
     * Both configs are read again from BrushDefaults and BackgroundConfigStore in onCreate and
     * onNewIntent. Tool actions change their fields, restoreBackground reads the background one,
     * and saveDraft hands both to the thumbnail task.
     */
    @JvmField var brushConfig: BrushInfoConfig = BrushDefaults.config
    @JvmField var backgroundConfig: BackgroundInfoConfig = BackgroundConfigStore.config

    /**
     * Set when screen-capture consent (code 2002) succeeds. onResume keeps the running label only
     * while this flag is set and the floating service is still running; otherwise it resets the
     * label and clears the flag.
     */
    @JvmField var screenshotRunning = false
    lateinit var nowBrushText: TextView
    lateinit var paintMenuContainer: LinearLayout
    lateinit var animateEntryView: View
    lateinit var rightSlideBarContainer: View
    lateinit var paintSubMenuContainer: View
    lateinit var objectAnimateMenuContainer: View

    lateinit var ivWhiteboardBack: ImageView
    lateinit var bgColorSwatch: ImageView
    lateinit var whiteboardView: WhiteboardTextureView
    lateinit var touchView: TouchView
    val REQUEST_PICK_IMAGE = 1001
    val REQUEST_PICK_STICKER = 1003
    // The picker request and the export format that wait for a permission grant (codes 2 and 4).
    var pendingPickRequest = REQUEST_PICK_BACKGROUND
    var pendingFormat = 2
    @JvmField var undoIconRes = R.drawable.svg_undo_no
    @JvmField var redoIconRes = R.drawable.svg_redo_no
    /**
     * Delay of 15000 ms, that is 15 seconds, between each resume and the first run of refreshTask.
     */
    val refreshIntervalMs = 15000L
    /**
     * DialogFragmentProvider creates each dialog lazily on first access from its index. Call sites
     * cast the value back to a concrete dialog type, so each index here must match the cast used
     * in onCreate, colorDialog and progressDialog, or a ClassCastException follows.
     */
    val brushDialogHolder: Lazy<*> = lazy(DialogFragmentProvider(this, 0))
    @JvmField val loadingDialog: Lazy<*> = lazy(DialogFragmentProvider(this, 2))
    val progressDialogHolder: Lazy<*> = lazy(DialogFragmentProvider(this, 3))
    val colorDialogHolder: Lazy<*> = lazy(DialogFragmentProvider(this, 1))
    /**
     * True from onSaveInstanceState until the next resume or restore. showResultDialog refuses to
     * show while it is set, because a fragment transaction after state is saved throws
     * IllegalStateException.
     */
    @JvmField var savedState = false
    var privacyDialog: PrivacyAgreementDialog? = null
    lateinit var activityContainer: ConstraintLayout
    /**
     * The overlay most recently inflated by showPermissionInstructions. It is removed from the
     * container when any permission result arrives and after the screen-capture consent result.
     */
    var permissionTipsView: View? = null
    @JvmField var animateModeActive = false
    lateinit var animateObjectIcon: ImageView
    @JvmField var waitTimeoutMs = 10000
    /**
     * When set, entering animate mode first clicks selectRangeView so that range selection is
     * switched off.
     */
    @JvmField var colorRangeSelected = false
    /**
     * The order of steps matters. The content view must be set before any findViewById, the
     * lateinit views must be bound before updateBrushLabel, the listeners and
     * applyOrientationLayout use them, and reloadPenData and handleProcessImageEntry run last
     * because they use whiteboardView after init.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //横屏显示横屏，竖屏显示竖屏
        requestedOrientation =
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_whiteboard)
        Analytics.trackPage("canvas")
        Toast.makeText(this, getString(R.string.app_name) + " v3.0.0", Toast.LENGTH_SHORT)
            .show()
        // An optional entry_mode extra shows a long hint toast. Unknown values map to 0, and then
        // no toast is shown.
        val entryMode = getIntent().getStringExtra("entry_mode")
        if (entryMode != null) {
            val hintRes = when (entryMode) {
                "animate" -> R.string.entry_mode_animate_hint
                "gif" -> R.string.entry_mode_gif_hint
                "eraser" -> R.string.entry_mode_eraser_hint
                else -> 0
            }
            if (hintRes != 0) {
                Toast.makeText(this, hintRes, Toast.LENGTH_LONG).show()
            }
        }
        //native部分初始化
        NorteMexNative.nativeSetAppPkgName(packageName)
        NorteMexNative.copyModelsAsync(this)
        //初始化隐私弹窗
        checkPrivacyDialog()

        activityContainer = findViewById(R.id.activity_container)
        whiteboardView = findViewById(R.id.white_view)
        touchView = findViewById(R.id.touch_view)
        eraserActive = false
        colorRangeSelected = false
        tvSave = findViewById(R.id.tv_save)
        selectRangeView = findViewById(R.id.select_range_view)
        animateObjectIcon = findViewById(R.id.iv_animate_object)
        animateModeActive = false
        objectImageList = findViewById(R.id.right_slide_extract_objects_container)

        paintMenuContainer = findViewById(R.id.paint_menu_container)
        rightSlideBarContainer = findViewById(R.id.right_slide_bar_container)
        paintSubMenuContainer = findViewById(R.id.paint_sub_menu_container)
        animateEntryView = findViewById(R.id.wb_animate_entry)
        ivWhiteboardBack = findViewById(R.id.iv_wb_back)
        nowBrushText = findViewById(R.id.wb_now_brush)
        zoomResetText = findViewById(R.id.wb_zoom_reset)
        panModeText = findViewById(R.id.wb_pan_mode)
        bgColorSwatch = findViewById(R.id.iv_bg_color_swatch)
        dockDivider = findViewById(R.id.wb_dock_divider)
        objectAnimateMenuContainer = findViewById(R.id.object_animate_menu_container)
        updateBrushLabel()
        updateBgSwatch()
        // Connects the texture view to the touch layer, the status listener and the current brush
        // config. This runs before reloadPenData at the end of onCreate, which loads strokes into
        // this view.
        whiteboardView.init(
            touchView, WhiteboardStatusListener(this), brushConfig
        )

        // The integer given to each NorteMexClickListener selects its action. The icon and the
        // text label of the same tool get separate indexes.
        ivWhiteboardBack.setOnClickListener(NorteMexClickListener(this, 2))
        // Zoom and pan changes share ActivityRefreshAction and are told apart by index 0 and 1.
        whiteboardView.onTransformChanged = ActivityRefreshAction(this, 0)
        whiteboardView.onPanModeChanged = ActivityRefreshAction(this, 1)
        zoomResetText.setOnClickListener(NorteMexClickListener(this, 13))
        panModeText.setOnClickListener(NorteMexClickListener(this, 15))
        findViewById<ImageView>(R.id.iv_reset).setOnClickListener(NorteMexClickListener(this, 16))
        findViewById<ImageView>(R.id.iv_new_whiteboard).setOnClickListener(
            NorteMexClickListener(
                this,
                17
            )
        )
        findViewById<View>(R.id.iv_pen).setOnClickListener(NorteMexClickListener(this, 18))
        findViewById<View>(R.id.iv_triangle).setOnClickListener(NorteMexClickListener(this, 19))
        findViewById<View>(R.id.wb_tv_pen).setOnClickListener(NorteMexClickListener(this, 20))
        findViewById<View>(R.id.iv_eraser).setOnClickListener(NorteMexClickListener(this, 21))
        findViewById<View>(R.id.wb_tv_eraser).setOnClickListener(NorteMexClickListener(this, 22))
        findViewById<View>(R.id.iv_bg_image).setOnClickListener(NorteMexClickListener(this, 3))
        findViewById<View>(R.id.wb_tv_bg_image).setOnClickListener(NorteMexClickListener(this, 4))
        findViewById<View>(R.id.iv_bg_color).setOnClickListener(NorteMexClickListener(this, 5))
        findViewById<View>(R.id.wb_tv_bg_color).setOnClickListener(NorteMexClickListener(this, 6))
        findViewById<View>(R.id.iv_redo).setOnClickListener(NorteMexClickListener(this, 7))
        findViewById<View>(R.id.wb_tv_redo).setOnClickListener(NorteMexClickListener(this, 8))
        findViewById<View>(R.id.iv_undo).setOnClickListener(NorteMexClickListener(this, 9))
        findViewById<View>(R.id.wb_tv_undo).setOnClickListener(NorteMexClickListener(this, 10))
        animateObjectIcon.setOnClickListener(NorteMexClickListener(this, 11))
        findViewById<View>(R.id.wb_tv_animate_object).setOnClickListener(
            NorteMexClickListener(
                this,
                12
            )
        )
        objectAnimateMenuContainer.findViewById<ImageView>(R.id.iv_animate_object_activied)
            .setOnClickListener(NorteMexClickListener(this, 14))
        objectImageList.setOnObjItemClickListener(DetectObjectEditor(this))
        objectImageList.setOnRereshDetectedObjectsListener(PaintToolListener(this))
        objectImageList.setOnAddStickerListener(DetectObjectEditor(this))
        objectImageList.setClipFallbackProvider(CanvasActionHandler(this))
        // touchView事件监听器
        touchView.setMHandleTouchListener(DetectObjectEditor(this))
        (brushDialogHolder.value as BrushDialogFragment).listener = PaintToolListener(this)
        // One color dialog is shared by background picking and paint-range editing. These
        // callbacks are set once here, while onToolClick and onEntityEditRequested change its
        // title, gravity, default color and tag for each use.
        colorDialog().colorSelect = CanvasActionHandler(this)
        colorDialog().colorPreview = CanvasActionHandler(this)
        colorDialog().cancelListener = CancelRestoreListener(this)
        tvSave.setOnClickListener(NorteMexClickListener(this, 0))
        findViewById<TextView>(R.id.tv_float_view).setOnClickListener(
            NorteMexClickListener(
                this,
                1
            )
        )
        selectRangeView.setOnClickListener(NorteMexClickListener(this, 23))
        // The selection layer is added first so that the entities view can be inserted at its
        // index, below it.
        selectionContainer = TouchInterceptLayout(this)
        activityContainer.addView(selectionContainer)
        val listener = PaintToolListener(this)
        val entities = EntitiesView(this)
        entities.currentScale = 1.0f
        // The entities view is its own scale-gesture listener, and its touch state reports back to
        // it. Entity events go to a PaintToolListener, not to the activity.
        entities.scaleDetector = ScaleGestureDetector(this, entities)
        val touchState = TouchState()
        touchState.listener = entities
        entities.touchState = touchState
        entities.listener = listener
        entitiesView = entities
        // The entities sit below the selection frames.
        activityContainer.addView(entities, activityContainer.indexOfChild(selectionContainer))
        // The pivot is set to the top-left corner, so scaling the entities layer keeps its origin
        // fixed at the container's corner.
        entities.setPivotX(0f)
        entitiesView.setPivotY(0f)

        // Runs only after every view it repositions has been bound above.
        applyOrientationLayout(getResources().getConfiguration().orientation)
        // 保存onCreate开始时刻
        AppGlobals.createTime = System.currentTimeMillis()
        uiHandler = Handler(Looper.getMainLooper())
        // Created here and scheduled in onResume, which runs after onCreate, so the handler and
        // the task both exist before the first post.
        refreshTask = TaskRunnable(1, this)
        // Read again just before the reload, so reloadPenData and later saves use the stores'
        // current config objects, not the ones bound when the activity was constructed.
        brushConfig = BrushDefaults.config
        backgroundConfig = BackgroundConfigStore.config
        reloadPenData()
        handleProcessImageEntry()
    }

    /**
     * Acts only when the intent carries a process_image extra. The work is posted to
     * whiteboardView so it runs once the view is attached to the window.
     */
    fun handleProcessImageEntry() {
        val imagePath = getIntent().getStringExtra("process_image")
        if (imagePath == null) return
        DebugLogger.writeLog("ANIM", "handleProcessImageEntry: img=" + imagePath)
        whiteboardView.post { addProcessedImage(imagePath) }
    }

    fun addProcessedImage(imagePath: String) {
        DebugLogger.writeLog("ANIM", "addProcessImageAsAnimateObject: start path=" + imagePath)
        try {
            var bmp: Bitmap? = null
            if (imagePath.startsWith("content://")) {
                bmp = BitmapLoader.loadBitmapFromUri(
                    getContentResolver(), Uri.parse(imagePath)
                )
            } else {
                bmp = BitmapLoader.decodeFromPath(imagePath)
            }
            if (bmp == null) {
                DebugLogger.writeLog("ANIM", "addProcessImageAsAnimateObject: 图片解码失败")
                return
            }
            DebugLogger.writeLog(
                "ANIM",
                "addProcessImageAsAnimateObject: decoded " + bmp.getWidth() + "x" + bmp.getHeight()
            )
            setBackgroundAndEnterAnimate(bmp, imagePath, 0)
        } catch (t: Throwable) {
            DebugLogger.logException(
                "ANIM", "addProcessImageAsAnimateObject 外层异常", t
            )
            t.printStackTrace()
        }
    }

    /**
     * Polls the native engine. When it is ready, the bitmap becomes the background, the path is
     * stored and animate mode starts. Otherwise an AnalyticsUploader holding the same bitmap, path
     * and count is posted after 150 ms. The limit check uses the count passed in, so the reposted
     * task must advance it for the chain to end at 27.
     */
    fun setBackgroundAndEnterAnimate(
        bmp: Bitmap,
        imagePath: String,
        retryCount: Int
    ) {
        // Does nothing once the activity is finishing or destroyed, which also ends any pending
        // retry chain.
        if (isFinishing || isDestroyed) return
        try {
            if (NorteMexNative.nativeIsEngineReady()) {
                NorteMexNative.glSetBackgroundBmp(bmp)
                // The bitmap is recycled right after it is handed to the engine, so the caller
                // must not draw or reuse it afterwards.
                bmp.recycle()
                backgroundConfig.currImgPath =
                    if (imagePath.startsWith("content://")) imagePath else Uri.fromFile(File(imagePath)).toString()
                backgroundConfig.currType = BackgroundType.ImageCenter
                DebugLogger.writeLog(
                    "ANIM",
                    "背景已设置(第" + (retryCount + 1) + "次尝试)，进入动画编辑模式"
                )
                enterObjectAnimateMode()
                return
            }
            // At the limit the bitmap is recycled and animate mode still starts, just without the
            // image as background.
            if (retryCount >= 27) {
                DebugLogger.writeLog(
                    "ANIM", "引擎超时未就绪，放弃背景直接进动画编辑"
                )
                bmp.recycle()
                enterObjectAnimateMode()
                return
            }
            DebugLogger.writeLog(
                "ANIM",
                "引擎未就绪，延迟重试 " + (retryCount + 1) + "/27"
            )
            whiteboardView.postDelayed(
                AnalyticsUploader(this, bmp, imagePath, retryCount), 150
            )
        } catch (t: Throwable) {
            DebugLogger.logException(
                "ANIM", "setWhiteboardBackgroundThenEnterAnimate 异常", t
            )
            // Even after a failure the screen still switches to animate mode; a second failure
            // there is swallowed.
            try {
                enterObjectAnimateMode()
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * The path is passed as a string and the format as its enum name in the fragment arguments,
     * which survive fragment recreation. If show throws, the error is logged instead of crashing
     * the screen.
     */
    fun showResultDialog(path: String, kind: ImageFormat) {
        if (savedState || isFinishing || isDestroyed) return
        val fragment = WhiteboardResultDialogFragment()
        val args = Bundle()
        args.putString("path", path)
        args.putString("kind", kind.name)
        fragment.arguments = args
        runCatching {
            fragment.show(getSupportFragmentManager(), "WhiteboardResultDialogFragment")
        }.exceptionOrNull()?.let {
            DebugLogger.logException("WB_RESULT", "弹预览框失败", it)
        }
    }

    /**
     * setIntent must run first, because reloadPenData and handleProcessImageEntry read the
     * process_image extra from getIntent().
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val app = AppGlobals.app
        brushConfig = BrushDefaults.config
        backgroundConfig = BackgroundConfigStore.config
        reloadPenData()
        handleProcessImageEntry()
    }

    public override fun onPause() {
        super.onPause()
        // Removes the pending refresh so it cannot fire while the screen is paused; onResume posts
        // it again.
        val task = refreshTask
        if (task != null) {
            uiHandler?.removeCallbacks(task)
        }
    }

    /**
     * The tips overlay is removed for every request code. An empty grantResults array, as when the
     * request is cancelled, counts as denied. Any denial shows a tip toast and opens this app's
     * settings page.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val buf = StringBuffer()
        for (i in grantResults.indices) {
            buf.append(i)
            buf.append("=")
            buf.append(grantResults[i])
            buf.append(",")
        }
        activityContainer.removeView(permissionTipsView)
        when (requestCode) {
            // On a grant, opens the same image picker as pickBackgroundImage, using the request
            // code saved in pendingPickRequest, so the result is handled as the original request.
            2 -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.setType("image/*")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivityForResult(
                        intent,
                        pendingPickRequest
                    )
                } else {
                    Toast.makeText(
                        this,
                        R.string.permission_read_image_to_grant_tips,
                        Toast.LENGTH_LONG
                    ).show()
                    StorageUtil.openAppSettings(this)
                }
            }

            // On a grant, code 3 opens the GIF settings dialog, code 4 exports in pendingFormat,
            // and code 5 shows the GIF preview on the object animate menu.
            3, 4, 5 -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 4) {
                        generateOutput(pendingFormat)
                    } else if (requestCode == 5) {
                        (objectAnimateMenuContainer as ObjectAnimateMenu).showGifPreview()
                    } else {
                        val dialog = GifSettingsDialogFragment()
                        dialog.callback = CanvasActionHandler(this)
                        dialog.show(getSupportFragmentManager(), "GifSettingsDialogFragment")
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.permission_write_image_to_grant_tips,
                        Toast.LENGTH_LONG
                    ).show()
                    StorageUtil.openAppSettings(this)
                }
            }
        }
    }

    /**
     * Clears savedState because the fragment manager accepts transactions again after a restore.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedState = false
    }

    public override fun onResume() {
        super.onResume()
        savedState = false
        // Shows the running screenshot label only when both the flag and the floating service
        // agree; if the service has stopped, the idle label returns and the flag is cleared.
        if (screenshotRunning && AppHelper.isFloatingServiceRunning(this)) {
            val textView = findViewById<TextView>(R.id.tv_float_view)
            textView.setCompoundDrawablesWithIntrinsicBounds(
                0, R.drawable.edit_screenshot_running, 0, 0
            )
            textView.setText(R.string.app_edit_screen_running)
        } else {
            val textView2 = findViewById<TextView>(R.id.tv_float_view)
            textView2.setCompoundDrawablesWithIntrinsicBounds(
                0, R.drawable.edit_screenshot, 0, 0
            )
            textView2.setText(R.string.app_edit_screen)
            screenshotRunning = false
        }
        val task = refreshTask
        if (task != null) {
            // A post on every resume together with a removal on every pause keeps one pending
            // refresh for each stay in the foreground.
            uiHandler?.postDelayed(task, refreshIntervalMs)
        }
        updateBrushLabel()
        updateBgSwatch()
    }

    /**
     * Returns quietly if the label is not bound yet. The label reads the brush's string resource,
     * or the pen string when there is no brush resource, then the width truncated to an integer: a
     * width of 12.7 shows as "Pen · 12".
     */
    fun updateBrushLabel() {
        if (!::nowBrushText.isInitialized) {
            return
        }
        val resId = if (brushConfig.res != null) getString(
            brushConfig.res!!.name
        )
        else getString(R.string.pen)
        val width = brushConfig.brushWidth.toInt()
        nowBrushText.text =
            resId + " · " + width
    }

    /**
     * Returns quietly if the swatch is not bound yet. Otherwise it tints the swatch with the
     * current background color int.
     */
    fun updateBgSwatch() {
        if (!::bgColorSwatch.isInitialized) {
            return
        }
        ViewCompat.setBackgroundTintList(
            bgColorSwatch,
            ColorStateList.valueOf(backgroundConfig.currColorInt)
        )
    }

    /**
     * In landscape the paint dock becomes a vertical column pinned to the left edge and the tool
     * labels are hidden. In portrait it is a row along the bottom with labels showing. In these
     * layout params 0 means the parent and -1 clears a constraint.
     */
    fun applyOrientationLayout(orientation: Int) {
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

        // 横屏显示横屏，竖屏显示竖屏
        paintMenuContainer.orientation = if (isLandscape) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        val paintMenuParams = paintMenuContainer.getLayoutParams()
        if (paintMenuParams is ConstraintLayout.LayoutParams) {
            val lp = paintMenuParams
            if (isLandscape) {
                lp.topToTop = 0
                lp.bottomToBottom = 0
                lp.startToStart = 0
                lp.endToEnd = -1
                lp.leftMargin = dp(12)
                lp.rightMargin = 0
                lp.topMargin = 0
                lp.bottomMargin = 0
            } else {
                lp.topToTop = -1
                lp.bottomToBottom = 0
                lp.startToStart = 0
                lp.endToEnd = 0
                lp.leftMargin = 0
                lp.rightMargin = 0
                lp.topMargin = 0
                lp.bottomMargin = dp(16)
            }
            paintMenuContainer.setLayoutParams(lp)
        }

        // The divider swaps its size with the dock's direction: 28 dp wide by 1 dp tall in
        // landscape, and 1 dp wide by 28 dp tall in portrait, always with 6 dp side margins.
        val dividerParams = dockDivider.getLayoutParams() as? ViewGroup.MarginLayoutParams
        if (dividerParams != null) {
            dividerParams.width =
                (if (isLandscape) dp(28) else getResources().getDimensionPixelSize(R.dimen.dp1))
            dividerParams.height =
                if (isLandscape) getResources().getDimensionPixelSize(R.dimen.dp1) else dp(28)
            dividerParams.leftMargin = dp(6)
            dividerParams.rightMargin = dp(6)
            dividerParams.topMargin = if (isLandscape) dp(4) else 0
            dividerParams.bottomMargin = if (isLandscape) dp(4) else 0
            dockDivider.setLayoutParams(dividerParams)
        }

        // Only LinearLayout children with at least two children count as tool rows, and their
        // second child is the one that is hidden or shown.
        val labelVisibility = if (isLandscape) View.GONE else View.VISIBLE
        for (i in 0..<paintMenuContainer.getChildCount()) {
            val child = paintMenuContainer.getChildAt(i)
            if (child is LinearLayout) {
                val row = child
                if (row.getChildCount() > 1) {
                    row.getChildAt(1).visibility = labelVisibility
                }
            }
        }

        // In landscape the animate entry button sits at the bottom-right of the parent. In
        // portrait it sits just above the paint dock, 10 dp up from it.
        val entryLp = animateEntryView.getLayoutParams()
        if (entryLp is ConstraintLayout.LayoutParams) {
            val lp = entryLp
            if (isLandscape) {
                lp.bottomToTop = -1
                lp.bottomToBottom = 0
                lp.endToEnd = 0
                lp.rightMargin = dp(12)
                lp.bottomMargin = dp(16)
            } else {
                lp.bottomToBottom = -1
                lp.bottomToTop = R.id.paint_menu_container
                lp.endToEnd = 0
                lp.rightMargin = dp(12)
                lp.bottomMargin = dp(10)
            }
            animateEntryView.setLayoutParams(lp)
        }

        // In landscape the sub menu stacks above the animate entry button. In portrait it hangs
        // below the top bar. It stays at the right edge with a 12 dp margin in both cases.
        val sliderLp = paintSubMenuContainer.getLayoutParams()
        if (sliderLp is ConstraintLayout.LayoutParams) {
            val lp = sliderLp
            if (isLandscape) {
                lp.topToTop = -1
                lp.topToBottom = -1
                lp.bottomToTop = R.id.wb_animate_entry
                lp.endToEnd = 0
                lp.rightMargin = dp(12)
                lp.bottomMargin = dp(10)
            } else {
                lp.topToBottom = R.id.wb_top_bar
                lp.bottomToTop = -1
                lp.bottomToBottom = -1
                lp.endToEnd = 0
                lp.rightMargin = dp(12)
                lp.bottomMargin = 0
            }
            paintSubMenuContainer.setLayoutParams(lp)
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        savedState = true
    }

    /**
     * Reapplies the layout for the new orientation. A privacy dialog that is showing is dismissed
     * and created again through checkPrivacyDialog.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyOrientationLayout(newConfig.orientation)
        if (privacyDialog != null && privacyDialog!!.isShowing) {
            privacyDialog!!.dismiss()
            checkPrivacyDialog()
        }
    }

    // 打开隐私弹窗
    fun checkPrivacyDialog() {
        if (this.getSharedPreferences("app_sys_Preferences", MODE_PRIVATE)
                .getBoolean("app_agreement", false)
        ) {
            initLogAndBanner()
        } else {
            this.privacyDialog = PrivacyAgreementDialog.create(this)
            this.privacyDialog!!.callback = CanvasActionHandler(this)
            this.privacyDialog!!.show()
        }
    }

    // 日志及Banner广告初始化
    fun initLogAndBanner() {
        try {
            val externalExportDir = getExternalFilesDir(null)
            val nativeLogDir = externalExportDir ?: getFilesDir()
            // 设置 native 调试日志目录
            NorteMexNative.nativeSetDebugLogDir(nativeLogDir.absolutePath)
            val logPath = DebugLogger.getLogFile()?.absolutePath
            DebugLogger.writeLog(
                "APP",
                "==== 启动 v2.1.12 调试日志就绪，文件: " + (logPath ?: "(日志文件不可用)") + " ===="
            )
            if (DebugLogger.isAgreed()) {
                Thread(AnalyticsRunnable(2)).start()
            }
        } catch (ignored: Throwable) {
        }
        RewardedAdGateway.instance.initSdk()
        RewardedAdGateway.instance.runWhenReady(BackgroundTask(RewardedAdGateway.instance, this, findViewById<LinearLayout>(R.id.wb_bottom_banner_host), 3), 12)
    }

    /**
     * Releases the banner in its host view before super.onDestroy, while the view hierarchy is
     * still in place.
     */
    public override fun onDestroy() {
        RewardedAdGateway.instance.releaseBanner(findViewById<LinearLayout>(R.id.wb_bottom_banner_host))
        super.onDestroy()
    }

    /**
     * Both picker codes load through loadPickedImage. Code 2001 returns from the
     * overlay-permission screen: if granted, the floating service starts and screen-capture
     * consent is requested as code 2002, with a tips overlay. Code 2002 passes the consent to the
     * service, removes that overlay and marks the label running. A sticker pick opens the crop
     * dialog with the picked URI.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            loadPickedImage(data)
        } else if (requestCode == REQUEST_PICK_BACKGROUND && resultCode == RESULT_OK && data != null && data.getData() != null) {
            loadPickedImage(data)
        } else if ((requestCode == 2001 || requestCode == 2002)) {
            if (requestCode == 2001) {
                // 悬浮窗权限流程
                if (Settings.canDrawOverlays(this)) {
                    // Starts the floating service with result code -1 and no data; the capture
                    // consent reaches the service later, through the 2002 branch.
                    AppHelper.startFloatingService(this, -1, null)
                    val mp =
                        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager?
                    if (mp != null) {
                        showPermissionInstructions(R.layout.tips_permission_screenshot)
                        startActivityForResult(mp.createScreenCaptureIntent(), 2002)
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.floating_service_need_permissions_floatwindow,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else if (requestCode == 2002) {
                // 截屏授权回调
                if (resultCode == RESULT_OK && data != null) {
                    AppHelper.startFloatingService(this, resultCode, data)
                } else {
                    Toast.makeText(
                        this,
                        R.string.floating_service_need_permissions_screenshot,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            val tipsView = permissionTipsView
            if (requestCode == 2002 && tipsView != null) {
                if (activityContainer.indexOfChild(tipsView) != -1) {
                    activityContainer.removeView(permissionTipsView)
                }
            }
            if (requestCode == 2002 && resultCode == RESULT_OK) {
                val textView = findViewById<TextView>(R.id.tv_float_view)
                textView.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.edit_screenshot_running, 0, 0
                )
                textView.setText(R.string.app_edit_screen_running)
                screenshotRunning = true
            }
        } else if (requestCode == REQUEST_PICK_STICKER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            val stickerUri = data.getData()!!

            val stickerCallback = PaintToolListener(this)
            val stickerCropDialog = StickerCropDialogFragment()
            stickerCropDialog.imageUri = stickerUri
            stickerCropDialog.callback = stickerCallback
            stickerCropDialog.show(getSupportFragmentManager(), "sticker_crop_dialog")
        }
    }

    /**
     * Inflated with the container as parent for layout params but not attached, then added last so
     * it draws above every other child. Only the newest overlay is kept in permissionTipsView.
     */
    override fun showPermissionInstructions(tipsRes: Int) {
        val inflater = LayoutInflater.from(this)
        //添加解说Layout
        val tipsView =
            inflater.inflate(tipsRes, activityContainer, false)
        permissionTipsView = tipsView

        activityContainer.addView(tipsView)
    }

    /**
     * Back first leaves animate mode. When there are strokes it asks whether to save a draft, and
     * both answers go to DialogClickListener. Only with an empty pen list does it fall through to
     * the default back handling.
     */
    override fun onBackPressed() {
        if (animateModeActive) {
            exitObjectAnimateMode()
            return
        }
        if (whiteboardView.penList != null && !whiteboardView.penList.isEmpty()) {
            val eixtDialog = AlertDialog.Builder(this)
            eixtDialog.setTitle(R.string.dialog_tips)
            eixtDialog.setMessage(R.string.dialog_eixt_save_2draft)
            val yesListener: DialogInterface.OnClickListener =
                DialogClickListener(1, this)
            eixtDialog.setPositiveButton(R.string.dialog_btn_yes, yesListener)
            val noListenerx: DialogInterface.OnClickListener =
                DialogClickListener(2, this)
            eixtDialog.setNegativeButton(R.string.dialog_btn_no, noListenerx)
            eixtDialog.create().show()
            return
        }
        super.onBackPressed()
    }

    /**
     * Scales by display density and truncates the result: 12 dp at density 2.75 gives 33 px, and
     * 28 dp at 2.625 gives 73.5, stored as 73.
     */
    fun dp(value: Int): Int {
        return (value * getResources().getDisplayMetrics().density).toInt()
    }

    /**
     * Branches on the view id, so a tool's icon and its text label behave the same. Choosing the
     * pen shows the brush dialog unless it is already added, then switches off the eraser and
     * animate mode by clicking their buttons.
     */
    fun onToolClick(v: View?) {
        val id = v!!.getId()
        if (id == R.id.iv_pen || id == R.id.iv_triangle || id == R.id.wb_tv_pen) {
            val brushDialog = brushDialogHolder.value as BrushDialogFragment
            if (!brushDialog.isAdded) {
                (brushDialogHolder.value as BrushDialogFragment).show(
                    supportFragmentManager,
                    "brushDialogFragment"
                )
            }
            if (eraserActive) {
                val eraserBtn = findViewById<ImageView>(R.id.iv_eraser)
                eraserBtn.performClick()
            }

            if (animateModeActive) {
                animateObjectIcon.performClick()
            }
        } else if (id == R.id.iv_eraser || id == R.id.wb_tv_eraser) {
            // Turning the eraser on enables background erasing only when the stroke deque is
            // empty; with strokes present, background erasing stays off. Turning it off always
            // disables background erasing.
            val eraserBtn = findViewById<ImageView>(R.id.iv_eraser)
            val penListEmpty = whiteboardView.mDraPenArrayDeque.isEmpty()
            if (eraserActive) {
                eraserActive = false
                eraserBtn.setBackground(null)
                // Leaving the eraser also leaves background erasing, so later strokes are stored again.
                NorteMexNative.glDisableBgEraser()
                whiteboardView.bgEraserActive = false
            } else {
                eraserActive = true
                eraserBtn.setBackgroundResource(R.drawable.bg_wb_item_selected)
                if (!penListEmpty) {
                    NorteMexNative.glDisableBgEraser()
                    whiteboardView.bgEraserActive = false
                } else {
                    NorteMexNative.glEnableBgEraser()
                    whiteboardView.bgEraserActive = true
                }
            }
            val isMatrix = if (brushConfig.res != null) brushConfig.res!!.isRotate else true
            val newBrush = if (brushConfig.res != null && (brushConfig.res!!.id == brushConfig.res!!.id)) null else brushConfig.res
            NorteMexNative.glSetPaintTexture(
                if (newBrush == null) null else BitmapFactory.decodeResource(
                    this.getResources(),
                    newBrush.resBrush
                ), isMatrix, brushConfig.brushWidth, if (eraserActive) 1 else 0
            )
            // Stores the same 1 or 0 that was just passed to the native texture call, so the
            // config matches the engine.
            brushConfig.outType = if (eraserActive) 1 else 0
        } else if (id == R.id.iv_bg_image || id == R.id.wb_tv_bg_image) {
            pickBackgroundImage(REQUEST_PICK_BACKGROUND)
        } else if (id == R.id.iv_animate_object || id == R.id.wb_tv_animate_object) {
            // Enters animate mode before detection starts, so the object list is already visible
            // when detection fills it.
            enterObjectAnimateMode()
            (findViewById<ObjectImageListView>(R.id.right_slide_extract_objects_container)).detectObjects()
        } else if (id == R.id.iv_bg_color || id == R.id.wb_tv_bg_color) {
            // The shared color dialog is prepared for the background: no apply-all option, the
            // current background color as default, anchored at the bottom, and shown with the tag
            // color_bg.
            val bgColorDialog = colorDialog()
            bgColorDialog.applyAllVisible = false
            bgColorDialog.whiteboardBgVisible = false
            colorDialog().whiteboardBgVisible = true
            colorDialog().colorValue = CanvasActionHandler(this)
            colorDialog().defaultColor = backgroundConfig.currColorInt
            colorDialog().gravity = Gravity.BOTTOM
            val title = getResources().getString(R.string.color_pick_background)
            val titledDialog = colorDialog()
            titledDialog.title = title
            titledDialog.show(getSupportFragmentManager(), "color_bg")
        } else if (id == R.id.iv_redo || id == R.id.wb_tv_redo) {
            whiteboardView.redo()
        } else if (id == R.id.iv_undo || id == R.id.wb_tv_undo) {
            whiteboardView.undo()
        }
    }

    /**
     * When the read-images permission is granted it opens the system image picker at once with the
     * given request code. Otherwise it shows a confirm dialog, and the picker opens only after the
     * grant arrives.
     */
    fun pickBackgroundImage(requestCode: Int) {
        val res = checkSelfPermission((StorageUtil.getReadImagePermission()))
        if (res == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.setType("image/*")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(intent, requestCode)
            return
        }

        // Remembered so the grant (request code 2) opens the picker this call asked for.
        pendingPickRequest = requestCode
        val message = this.getString(R.string.dialog_before_request_external_persmission)
        val cancelListener =
            ActionHolder(
                0,
                this
            )
        val okListener =
            DialogClickListener(3, cancelListener)
        ConfirmDialog.showConfirm(
            this,
            message,
            okListener
        )
    }

    /**
     * Gives the bitmap to the engine, then stores the path of a cached JPEG copy under bg_images.
     * If caching fails, the picked content URI itself is kept. An intent with no data, or a bitmap
     * that fails to load, changes nothing; load failure also shows a toast.
     */
    fun loadPickedImage(data: Intent?) {
        if (data == null || (data.getData() == null)) {
            return
        }
        val uri = data.getData()
        try {
            val bitmap = BitmapLoader.loadBitmapFromUri(
                this.getContentResolver(), uri
            )
            if (bitmap == null) {
                Toast.makeText(this, R.string.paint_image_pick_failed, Toast.LENGTH_SHORT).show()
                return
            }
            NorteMexNative.glSetBackgroundBmp(bitmap)
            val url = saveBitmapToCache(bitmap)
            backgroundConfig.currImgPath = url ?: uri.toString()
            backgroundConfig.currType = BackgroundType.ImageCenter
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // 背景图保存到应用目录 bg_images 下，返回文件 Uri
    fun saveBitmapToCache(bitmap: Bitmap?): String? {
        try {
            val bgDir = File(this.getFilesDir(), "bg_images")
            if (!bgDir.exists()) {
                bgDir.mkdirs()
            }
            val bmpFile = File(
                bgDir, "bg_" + System.currentTimeMillis() + ".jpg"
            )
            FileOutputStream(bmpFile).use { os ->
                bitmap!!.compress(
                    Bitmap.CompressFormat.JPEG,
                    92,
                    os
                )
            }
            // 如有旧背景图，删除旧文件（防每次选图都新增缓存文件）
            val oldPath = backgroundConfig.currImgPath
            if (oldPath != null && oldPath.startsWith("file://") && oldPath.contains("/bg_images/")) {
                runCatching {
                    val path = Uri.parse(oldPath).getPath()
                    if (path != null) {
                        File(path).delete()
                    }
                }
            }
            return Uri.fromFile(bmpFile).toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Skipped when the launch carries process_image, because that path sets its own background
     * through setBackgroundAndEnterAnimate. Otherwise cached strokes are loaded and the shared
     * list is cleared so they are not loaded twice; a failure, including a failed cast, is
     * swallowed before the background is restored.
     */
    fun reloadPenData() {
        val launchImage = getIntent()?.getStringExtra("process_image")
        if (launchImage != null) return
        // 加载缓存线信息，恢复当前绘制线条
        runCatching {
            val cachedLines = AppGlobals.pens as ArrayList<BrushStroke>
            if (cachedLines != null && !cachedLines.isEmpty()) {
                whiteboardView.reloadPenList(cachedLines)
                cachedLines.clear()
            }
        }

        restoreBackground(0)
    }

    /**
     * Waits for the native engine by posting a PageSaveTask every 50 ms. If that task advances the
     * count, it gives up silently after 40 tries, about two seconds. Once ready, strokes are drawn
     * first and the background second, each in its own guard, so a missing background file still
     * leaves the strokes.
     */
    fun restoreBackground(retryCount: Int) {
        if (isFinishing() || isDestroyed()) {
            return
        }
        if (!NorteMexNative.nativeIsEngineReady()) {
            val MAX_RETRY = 40
            if (retryCount >= MAX_RETRY) {
                return
            }
            whiteboardView.postDelayed(
                PageSaveTask(this, retryCount, 0),
                50
            )
            return
        }
        // 恢复笔迹
        runCatching {
            whiteboardView.drawAllData()
        }

        // 再恢复背景（失败不影响笔触）
        try {
            // The engine takes each channel as a float from 0 to 1, alpha first: opaque red
            // 0xFFFF0000 becomes 1, 1, 0, 0.
            if (backgroundConfig.currType == BackgroundType.ColorFill) {
                val c = backgroundConfig.currColorInt
                NorteMexNative.glSetBackgroundColor(
                    Color.alpha(c) * 1f / 0xFF, Color.red(c) * 1f / 0xFF, Color.green(c) * 1f / 0xFF,
                    Color.blue(c) * 1f / 0xFF
                )
            } else {
                var bgBmp: Bitmap? = null
                val imgPath = backgroundConfig.currImgPath
                if (imgPath != null && !imgPath.isEmpty()) {
                    try {
                        if (imgPath.startsWith("content://")) {
                            bgBmp = BitmapLoader.loadBitmapFromUri(
                                this.getContentResolver(), Uri.parse(
                                    imgPath
                                )
                            )
                        } else {
                            var cleanPath = imgPath
                            if (imgPath.startsWith("file://")) {
                                val p = Uri.parse(imgPath).getPath()
                                if (p != null) {
                                    cleanPath = p
                                }
                            }
                            bgBmp = BitmapLoader.decodeFromPath(
                                cleanPath
                            )
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        bgBmp = null
                    }
                }
                // The stored alpha is applied only after an image loads; a color fill uses the
                // color's own alpha instead.
                if (bgBmp != null) {
                    NorteMexNative.glSetBackgroundBmp(bgBmp)
                    NorteMexNative.glSetBackgroundAlpha(backgroundConfig.bgAlpha)
                } else {
                    DebugLogger.writeLog(
                        "DRAFT",
                        "背景图读取失败，跳过（笔触已恢复）: " + backgroundConfig.currImgPath
                    )
                }
            }
        } catch (t: Throwable) {
            DebugLogger.logException(
                "DRAFT", "背景恢复失败（不影响笔触）", t
            )
        }
    }

    /**
     * Each format code runs on the UI thread: 0 and 1 use PageSaveTask with the type passed
     * through, 2, 3 and 4 use ExportRunnable indexes 4, 0 and 2, and any other code uses index 1.
     * pendingFormat starts at 2.
     */
    fun generateOutput(type: Int) {
        when (type) {
            0, 1 -> {
                runOnUiThread(PageSaveTask(this, type, 1))
            }

            3 -> {
                Log.d("NorteMexActivity", "HEIC_DEBUG: generate2HeicImpl called")
                DebugLogger.writeLog("HEIC", "generate2HeicImpl 开始")
                runOnUiThread(ExportRunnable(this, 0))
            }

            4 -> {
                Log.d("NorteMexActivity", "LIVE_PHOTO_DEBUG: generate2LivePhotoImpl called")
                DebugLogger.writeLog("LIVEPHOTO", "generate2LivePhotoImpl 开始")
                runOnUiThread(ExportRunnable(this, 2))
            }

            2 -> {
                runOnUiThread(ExportRunnable(this, 4))
            }

            else -> {
                runOnUiThread(ExportRunnable(this, 1))
            }
        }
    }


    /**
     * Does nothing on an empty canvas. Otherwise a ThumbnailSaveTask runs on the draft manager's
     * executor, given the current brush and background configs and the view's pen list.
     */
    fun saveDraft() {
        if (whiteboardView.penList.size > 0) {
            val store = PaintDraftManager.INSTANCE
            val brush = brushConfig
            val bg = backgroundConfig
            val penList = whiteboardView.penList

            store.executor.execute(ThumbnailSaveTask(store, this, brush, bg, penList))
        }
    }

    /**
     * Each forwarding callback does nothing when the menu container is not an ObjectAnimateMenu.
     */
    override fun onEntityScaled(
        path: String?, entity: RangeSelectable?, state: EntityState?, delta: Float
    ) {
        val menuContainer = objectAnimateMenuContainer
        val menu: ObjectAnimateMenu? =
            (if (menuContainer is ObjectAnimateMenu) menuContainer else null)
        if (menu != null) menu.onEntityScaled(path, entity, state, delta)
    }

    override fun onEntityFlipped(path: String?, entity: RangeSelectable?, state: EntityState?, flag: Boolean) {
        val menuContainer = objectAnimateMenuContainer
        val menu: ObjectAnimateMenu? =
            (if (menuContainer is ObjectAnimateMenu) menuContainer else null)
        if (menu != null) menu.onEntityFlipped(path, entity, state, flag)
    }

    override fun onEntityStateChanged(entity: RangeSelectable?, state: EntityState?) {
        (objectAnimateMenuContainer as? ObjectAnimateMenu)?.onEntityStateChanged(entity, state)
    }

    override fun onEntityMoved(path: String?, entity: RangeSelectable?, state: EntityState?) {
        val menuContainer = objectAnimateMenuContainer
        val menu: ObjectAnimateMenu? =
            (if (menuContainer is ObjectAnimateMenu) menuContainer else null)
        if (menu != null) menu.onEntityMoved(path, entity, state)
    }

    override fun onEntitySelected(entity: RangeSelectable?): Boolean {
        return selectEntity(entity)
    }

    /**
     * Returns true when a new entity is selected or an old one was deselected. It returns false
     * only when nothing was selected before and null is passed. The chosen entity gets a new
     * selection view in the selection layer and is moved to the end of the entities layer, so it
     * draws on top.
     */
    fun selectEntity(entity: RangeSelectable?): Boolean {
        var needrefresh = false
        if (selectedEntity != null) {
            selectedEntity!!.deselect()
            needrefresh = true
        }
        selectedEntity = entity
        if (entity != null) {
            val frame = entity.createSelectionView()
            entity.selectionView = frame
            selectionContainer.addView(frame)
            frame.update()
            val current = selectedEntity
            // Removing and adding again at getChildCount() places the view last. The check skips
            // this when it is already last.
            if (entitiesView.indexOfChild(current) != entitiesView.getChildCount() - 1) {
                entitiesView.removeView(current)
                entitiesView.addView(current, entitiesView.getChildCount())
            }
            return true
        }
        return needrefresh
    }

    /**
     * Only range circles can be edited here. The color dialog opens at the bottom when the
     * circle's centre is in the upper half of the container, and at the top otherwise. For
     * example, in a 2000 px tall container, centreY 600 is below 1000, which gives BOTTOM.
     */
    override fun onEntityEditRequested(entity: RangeSelectable?): Boolean {
        if (entity is RangeCircleSelectView) {
            val halfHeight = activityContainer.getMeasuredHeight() / 2.0
            colorDialog().gravity = if (entity.centerY < halfHeight) Gravity.BOTTOM else Gravity.TOP
            val paintColorDialog = colorDialog()
            paintColorDialog.applyAllVisible = false
            paintColorDialog.whiteboardBgVisible = false
            colorDialog().defaultColor = brushConfig.currColorInt
            val title = getResources().getString(R.string.color_pick_paint)
            val titledDialog = colorDialog()
            titledDialog.title = title
            titledDialog.show(getSupportFragmentManager(), "color_paint_range")
            return true
        }
        return false
    }

    /**
     * When an ObjectItemView is already selected, it is only raised to the top and no new entity
     * is made. Otherwise a new one is placed at the container's centre, at 540, 960 in a 1080 by
     * 1920 container, sized as a dp200 square with no rotation and scale 1.
     */
    fun addNewEntity() {
        val current = selectedEntity
        if (current != null && current is ObjectItemView) {
            if (entitiesView.indexOfChild(current) != entitiesView.getChildCount() - 1) {
                entitiesView.removeView(current)
                entitiesView.addView(current, entitiesView.getChildCount())
            }
            return
        }
        val size = getResources().getDimension(R.dimen.dp200)
        val pos = CirclePoint(
            (activityContainer.getMeasuredWidth() / 2.0),
            (activityContainer.getMeasuredHeight() / 2.0))
        val stickerSize = LayoutSize(size, size)
        val entity = ObjectItemView(this, pos)
        entity.anchor = -1
        entity.objectId = 1
        entity.setRotation(0f)
        entity.setScale(1f)
        entity.layoutSize = stickerSize
        entity.updateLayout()
        // Range events go through a CallbackRelay that holds both the entity and the activity,
        // while other delegate calls come straight to this activity.
        entity.setRangeEventDelegate(CallbackRelay(entity, this))
        entity.setDelegate(this)
        entitiesView.addView(entity)
        selectEntity(entity)
    }

    lateinit var selectRangeView: ImageView

    /**
     * Clears range selection, hides the paint-only panels, turns off zoom and slides the paint
     * dock out. The object menu is made invisible, and the animation listener receives both views.
     * The extracted-object list gets a placeholder item when it is empty. When nothing is
     * selected, an ExportRunnable is posted to the whiteboard.
     */
    fun enterObjectAnimateMode() {
        DebugLogger.writeLog(
            "ANIM",
            "enterObjectAnimateModeUi: start color_range_selected=" + colorRangeSelected
        )
        if (colorRangeSelected) {
            selectRangeView.performClick()
        }
        paintSubMenuContainer.setVisibility(View.GONE)
        rightSlideBarContainer.setVisibility(View.GONE)
        animateEntryView.setVisibility(View.GONE)

        nowBrushText.setText(R.string.anim_object_hint)
        whiteboardView.setZoomEnabled(false)
        val paintBar = paintMenuContainer
        val bottomBar = objectAnimateMenuContainer
        bottomBar.setVisibility(View.INVISIBLE)
        val hideAnimation =
            AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom)
        hideAnimation.setAnimationListener(
            SlideInAnimationListener(paintBar, this, bottomBar)
        )
        paintBar.startAnimation(hideAnimation)
        (objectAnimateMenuContainer as ObjectAnimateMenu).activity = this
        animateModeActive = true
        (findViewById<ObjectImageListView>(R.id.right_slide_extract_objects_container)).setVisibility(
            View.VISIBLE)
        val adapter = (findViewById<ObjectImageListView>(R.id.right_slide_extract_objects_container)).adapter
        if (adapter.items.isEmpty()) {
            adapter.addPlaceholderItem()
            adapter.notifyDataSetChanged()
        }
        if (selectedEntity == null) {
            whiteboardView.post(ExportRunnable(this, 3))
        }
        DebugLogger.writeLog("ANIM", "enterObjectAnimateModeUi: done")
    }

    /**
     * Undoes the animate setup: the paint panels and brush label come back, zoom is turned on
     * again, and the object menu slides out while the dock waits invisible for the listener. Every
     * sticker view is released and removed, and the selected entity is deselected and taken off
     * the entities layer.
     */
    fun exitObjectAnimateMode() {
        (rightSlideBarContainer.setVisibility(View.VISIBLE))
        paintSubMenuContainer.setVisibility(View.VISIBLE)
        animateEntryView.setVisibility(View.VISIBLE)
        updateBrushLabel()

        whiteboardView.setZoomEnabled(true)

        //收回对象编辑视图
        val menu = objectAnimateMenuContainer
        val BottomMenuContainer = paintMenuContainer
        BottomMenuContainer.setVisibility(View.INVISIBLE)
        val exitAnimation =
            AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom)
        exitAnimation.setAnimationListener(
            SlideInAnimationListener(
                menu, this,
                BottomMenuContainer
            )
        )
        menu.startAnimation(exitAnimation)

        (objectAnimateMenuContainer as ObjectAnimateMenu).resetSelection()
        animateModeActive = false
        animateObjectIcon.setBackground(null)

        (findViewById<ObjectImageListView>(R.id.right_slide_extract_objects_container)).setVisibility(
            View.GONE)
        for (entry in entityViews.entries) {
            entry.value!!.release()
            entitiesView.removeView(entry.value)
        }
        entityViews.clear()

        // 删掉 Layout中的子View
        if (selectedEntity != null) {
            val selViews = selectedEntity!!
            selViews.deselect()
            entitiesView.removeView(selViews as View?)
        }
        selectedEntity = null
    }

    // The autosave task (data.TaskRunnable type 1) reads the stroke count, handler and delay under
    // these names.
    var unused: Int
        get() = retryCount
        set(value) { retryCount = value }
    val mainHandler: Handler? get() = uiHandler
    val autoSaveDelayMillis: Long get() = refreshIntervalMs

    /**
     * Casts the lazy value; this works only while index 3 of DialogFragmentProvider yields a
     * ProgressLoadingDialogFragment.
     */
    fun progressDialog(): ProgressLoadingDialogFragment {
        return progressDialogHolder.value as ProgressLoadingDialogFragment
    }

    /**
     * Every call returns the same lazily created instance, so settings made for one use stay in
     * place until they are set again.
     */
    fun colorDialog(): ColorDialogFragment {
        return colorDialogHolder.value as ColorDialogFragment
    }

    companion object {
        // 根据平移/缩放状态切换顶部提示
        @JvmStatic
        fun updateViewModeHints(activity: NorteMexActivity) {
            if (!activity::panModeText.isInitialized) {
                return
            }
            val panMode = activity.whiteboardView.isPanMode()
            val transformed = activity.whiteboardView.isTransformed()
            activity.panModeText.visibility = if (panMode) View.VISIBLE else View.GONE
            activity.zoomResetText.visibility = if (!panMode && transformed) View.VISIBLE else View.GONE
            activity.nowBrushText.visibility = if (!panMode && !transformed) View.VISIBLE else View.GONE
        }
    }
}
