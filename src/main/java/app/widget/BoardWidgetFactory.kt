package app.widget

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.brarorio.nortemex.R
import com.brarorio.nortemex.data.PaintOnlineInfo
import com.brarorio.nortemex.data.PaintOnlineManager
import java.io.File

/**
 * 桌面 Widget 的 flipper 数据源：钉选的画板（最多 8 个），每项显示 snap_widget/<token> 中的快照，
 * 点击时把画板 URL 填入 PaintOnlineWebviewActivity 的模板 Intent。
 */
class BoardWidgetFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    private var boards: List<PaintOnlineInfo> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        boards = PaintOnlineManager.loadDrafts(context)
    }

    override fun onDestroy() {
        boards = emptyList()
    }

    override fun getCount(): Int = minOf(boards.size, 8)

    override fun getViewAt(position: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.board_widget_item)
        val board = boards.getOrNull(position) ?: return views
        val url = board.meta.message
        views.setTextViewText(R.id.board_widget_item_title, PaintOnlineManager.shortName(url))
        val token = PaintOnlineManager.lastPathSegment(url)
        val frame = if (token != null) File(File(context.filesDir, "snap_widget"), token) else null
        val bitmap = if (frame != null && frame.isFile) BitmapFactory.decodeFile(frame.path) else null
        if (bitmap != null) {
            views.setImageViewBitmap(R.id.board_widget_item_image, bitmap)
        } else {
            views.setImageViewResource(R.id.board_widget_item_image, R.drawable.board_widget_placeholder)
        }
        if (url != null) views.setOnClickFillInIntent(R.id.board_widget_item_root, Intent().setData(Uri.parse(url)))
        return views
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = boards.getOrNull(position)?.id ?: position.toLong()

    override fun hasStableIds(): Boolean = true
}
