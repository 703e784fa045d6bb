/*
 * Keeps an in-memory list of online-board drafts, saves each draft as a JSON file plus an optional
 * PNG preview under the app's files directory, and sorts board URLs by host and path. upsertDraft
 * turns a URL into an id, replaces any draft with that id in the list and on disk, then calls
 * saveDraft. setDraftPublic and deleteDraftInfoById change the same shared drafts list and mirror
 * each change to disk. loadDrafts rebuilds a list from saved JSON, keeping at most eight
 * published, non-anonymous online-board entries. The URL helpers catch parse errors and return an
 * empty string, null or false instead of throwing.
 */
package com.brarorio.nortemex.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.brarorio.nortemex.BuildConfig
import app.widget.BoardWidgetUpdater
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PaintOnlineManager {
    /**
     * Shared list that upsertDraft, setDraftPublic and deleteDraftInfoById read and change in
     * place; nothing here guards it with a lock.
     */
    @JvmField var drafts = ArrayList<PaintOnlineInfo>()

    /**
     * A single worker thread, so tasks submitted to it run one at a time in submission order.
     */
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 取链接路径最后一段的前 6 个字符，失败时返回空串
     */
    @JvmStatic fun shortName(url: String?): String {
        // A null path hits the !! and, like any other exception, ends in the empty string.
        // Example: the path /wbo/boards/abcdefgh gives abcdefgh, cut to abcdef.
        return try {
            val lastSegment = Uri.parse(url).path!!.let { it.substring(it.lastIndexOf('/') + 1) }
            if (lastSegment.length > 6) lastSegment.substring(0, 6) else lastSegment
        } catch (e: Exception) { "" }
    }

    /**
     * 取链接路径的最后一段，取不到时返回 null
     */
    @JvmStatic fun lastPathSegment(url: String?): String? {
        return try {
            // A null url fails the !! and returns null. A path ending in a slash leaves an empty
            // segment, which ifEmpty turns into null: /wbo/boards/ gives null, /wbo/boards/abc
            // gives abc.
            val path = Uri.parse(url!!.trim()).path ?: return null
            path.substring(path.lastIndexOf('/') + 1).ifEmpty { null }
        } catch (e: Exception) { null }
    }

    /**
     * Depth-first, so a subdirectory is emptied before its own delete, because File.delete fails
     * on a non-empty directory. The folder passed in is left in place, and a null listFiles result
     * does nothing.
     */
    @JvmStatic fun deleteRecursively(file: File) {
        file.listFiles()?.forEach { child ->
            if (child.isDirectory) deleteRecursively(child)
            child.delete()
        }
    }

    /**
     * 删除草稿的 JSON 文件和预览图文件
     */
    fun deleteDraftFiles(context: Context, k: PaintOnlineInfo) {
        try {
            // Uses the same folder and name pattern as saveDraft, so accountId and updateTime must
            // still hold the values they had at save time. A null imagePath makes File throw after
            // the JSON delete has already run.
            val filePath = context.filesDir.toString() + File.separator + k.accountId
            File(filePath, "paint_online_${k.updateTime}.json").delete()
            File(k.imagePath).delete()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * 判断 URL 是否为在线画板链接。
     * 需同时满足：
     * 1. 域名为在线画板域名或其 www 域名
     * 2. 路径以 /wbo/boards/ 开头
     */
    @JvmStatic fun isOnlineBoardUrl(url: String?): Boolean {
        if (url == null) return false
        return try {
            val uri = Uri.parse(url.trim())
            val host = uri.host
            val path = uri.path
            // Appending a path to the configured base and parsing it back extracts only the base's
            // host. Hosts are compared without regard to case, and the path must start with
            // /wbo/boards/, so /boards/x on the right host still gives false.
            val targetHost = Uri.parse(BuildConfig.MP_WBO_BASE + "/random").host ?: ""
            host != null
                && (host.equals(targetHost, ignoreCase = true) || host.equals("www.boards.example", ignoreCase = true))
                && path != null
                && path.startsWith("/wbo/boards/")
        } catch (e: Exception) {
            false
        }
    }

    /** 判断是否为公共画板（路径以 /anonymous 结尾） */
    @JvmStatic fun isAnonymousBoardUrl(url: String?): Boolean {
        // An exact match with the base plus /boards/anonymous returns true before the host check;
        // any other URL must pass isOnlineBoardUrl and have a path ending in /anonymous.
        if (BuildConfig.MP_WBO_BASE + "/boards/anonymous" == url) return true
        if (!isOnlineBoardUrl(url)) return false
        return try {
            val path = Uri.parse(url!!.trim()).path
            path != null && path.endsWith("/anonymous")
        } catch (e: Exception) { false }
    }

    /**
     * Rewrites a URL only when its host is the www board host and the configured target host
     * differs; any other URL, or one that fails to parse, comes back unchanged, and null stays
     * null.
     */
    @JvmStatic fun normalizeHost(url: String?): String? {
        if (url == null) return null
        var result = url
        try {
            val host = Uri.parse(url.trim()).host
            if (host != null && host.equals("www.boards.example", ignoreCase = true)) {
                val targetHost = Uri.parse(BuildConfig.MP_WBO_BASE + "/random").host
                // The \Q...\E quoting makes the dots in the host literal, and replaceFirst on the
                // :// prefix changes only the authority, not the host text later in the URL.
                if (targetHost != null && !targetHost.equals(host, ignoreCase = true)) {
                    // 把 URL 中的 www 域名替换为目标域名
                    result = url.replaceFirst(Regex("://\\Q" + host + "\\E"), "://" + targetHost)
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return result
    }

    /**
     * 保存草稿：先写预览图，再写草稿 JSON
     */
    fun saveDraft(context: Context, k: PaintOnlineInfo, b: Bitmap?) {
        val draftDir = k.accountId
        val draftId = k.updateTime
        val imagePath: String? = k.imagePath
        // The preview is written only when a bitmap and a non-empty imagePath are both present;
        // setDraftPublic passes null, so a flag change leaves the PNG untouched. An image
        // IOException is printed and the JSON is still written.
        if (b != null && imagePath != null && imagePath.isNotEmpty()) {
            val imageFile = File(imagePath)
            try {
                FileOutputStream(imageFile).use { imageOut ->
                    b.compress(Bitmap.CompressFormat.PNG, 100, imageOut)
                    imageOut.flush()
                }
            } catch (e: IOException) { e.printStackTrace() }
        }
        val jsonText = Gson().toJson(k)
        val t = "${context.filesDir}${File.separator}$draftDir"
        val tDir = File(t)
        if (!tDir.exists()) tDir.mkdir()
        // The file name is keyed by updateTime, so a draft whose updateTime has changed gets a new
        // file instead of overwriting the old one.
        val file = File(t, "paint_online_$draftId.json")
        try {
            FileOutputStream(file).use { out ->
                out.write(jsonText.toByteArray())
                out.flush()
            }
        } catch (e: IOException) { e.printStackTrace() }
    }

    fun loadDrafts(context: Context): ArrayList<PaintOnlineInfo> {
        val result = ArrayList<PaintOnlineInfo>()
        val d = File("${context.filesDir}${File.separator}unknown")
        val files = d.listFiles(PaintFileFilter(1))
        if (!files.isNullOrEmpty()) {
            // Files are read in LastModifiedComparator order, which decides which copy of a
            // repeated id wins and which entries fit under the cap of eight.
            Arrays.sort(files, LastModifiedComparator())
            val ids = HashSet<Long>()
            for (file in files) {
                try {
                    FileInputStream(file).use { fileInputStream ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(2048)
                        var readCount: Int
                        // Copies the file in 2048-byte chunks and decodes it as UTF-8; a malformed
                        // file makes Gson throw, and the catch skips only that file.
                        while (fileInputStream.read(buffer).also { readCount = it } > 0) output.write(buffer, 0, readCount)
                        val bookmark = Gson().fromJson(output.toString("UTF-8"), PaintOnlineInfo::class.java) as PaintOnlineInfo?
                        val meta = bookmark?.meta
                        // 仅列入已公开、链接为在线画板且不是公共画板的条目
                        if (bookmark != null && bookmark.published && meta != null) {
                            if (!ids.contains(bookmark.id)) {
                                if (isOnlineBoardUrl(meta.message) && !isAnonymousBoardUrl(meta.message)) {
                                    ids.add(bookmark.id)
                                    result.add(bookmark)
                                    // 草稿上限 8 条
                                    if (result.size >= 8) return result
                                }
                            }
                        }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
        return result
    }

    /**
     * 按 id 从内存列表移除草稿并删除其文件
     */
    fun deleteDraftInfoById(context: Context, draftId: Long) {
        var matched = false
        // Walks backwards so removeAt does not shift entries still to be visited; every entry with
        // the id is removed and its files deleted.
        for (d in drafts.indices.reversed()) {
            val x = drafts[d]
            if (x != null && x.id == draftId) {
                drafts.removeAt(d)
                deleteDraftFiles(context, x)
                matched = true
            }
        }
        if (!matched) Log.w("PaintOnlineManager", "deleteDraftInfoById miss, id=$draftId")
    }

    fun upsertDraft(context: Context, url: String?, path: String?, image: Bitmap?) {
        val id: Long = if (url != null && !url.isEmpty()) {
            var u = url
            try {
                var uriPath = Uri.parse(u).path!!
                val token = "/boards/"
                val idx = uriPath.indexOf(token)
                if (idx != -1) uriPath = uriPath.substring(idx + token.length)
                u = uriPath
            } catch (e: Exception) { e.printStackTrace() }
            u.hashCode().toLong()
        } else 0L
        var y: PaintOnlineInfo? = null
        for (k in drafts) if (k.id == id) {
            y = k
            break
        }
        // The record is built fresh, so the published flag and other fields of a replaced draft
        // are not carried over.
        val k2 = PaintOnlineInfo()
        k2.id = id
        k2.meta.message = url
        k2.imagePath = path
        // Old files are deleted before saveDraft runs; if both drafts map to the same JSON path,
        // this order keeps the new file.
        if (y != null) {
            drafts.remove(y)
            deleteDraftFiles(context, y)
        }
        saveDraft(context, k2, image)
        drafts.add(0, k2)
    }

    /**
     * 设置草稿的公开状态；已公开 8 条时不再允许公开新的草稿
     *
     * @return 0 = 已取消公开；1 = 已公开；2 = 未找到草稿或已达上限
     */
    fun setDraftPublic(context: Context, draftId: Long, publicFlag: Boolean): Int {
        var code = 2
        var found = false
        if (publicFlag) {
            var existInBook = false
            // Re-publishing a draft that is already published skips the cap check.
            for (k in drafts) if (k != null && k.id == draftId && k.published) {
                existInBook = true
                break
            }
            if (!existInBook) {
                val pubIds = HashSet<Long>()
                for (k in drafts) if (k != null && k.published) pubIds.add(k.id)
                // Counts distinct published ids. Example: with ids 1 to 8 published, publishing id
                // 9 returns 2 and leaves the list as it is; unpublishing never reaches this check.
                if (pubIds.size >= 8) return 2
            }
        }
        // Every entry with the id gets the flag and is saved without a bitmap, so only its JSON is
        // rewritten.
        for (k in drafts) if (k != null && k.id == draftId) {
            found = true
            k.published = publicFlag
            saveDraft(context, k, null)
            code = if (publicFlag) 1 else 0
        }
        if (found) {
            BoardWidgetUpdater.refreshWidgetsAsync(context)
            return code
        }
        return 2
    }
}
