/*
 * Builds an on-screen list of saved GIF groups from the subfolders of the app's private "gifworks"
 * directory. loadGifWorks scans those folders and has readEntry turn each folder's meta.json into
 * a CacheEntry that holds only existing, non-empty files. It sorts the entries newest first and
 * adds one card per entry, made of a header row and a horizontal strip of animated thumbnails.
 * When no valid entry is left, one centered message stands in for the list. onCreate must set the
 * layout before loadGifWorks runs, because loadGifWorks looks up gw_list in that layout.
 */
package com.brarorio.nortemex.gif

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.brarorio.nortemex.R
import com.brarorio.nortemex.home.ClickDispatcher
import app.nortemex.handler.ContactClickListener
import app.livephoto.CacheEntry
import org.json.JSONObject
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import java.io.File

class GifWorksActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gif_works)
        findViewById<View>(R.id.gw_back).setOnClickListener(ClickDispatcher(6, this))
        loadGifWorks()
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. at density 2.75, 16dp
     * gives 44.0 + 0.5, which becomes 44, and 1dp gives 3.25, which becomes 3.
     */
    fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density + 0.5f).toInt()

    fun loadGifWorks() {
        val container = findViewById<LinearLayout>(R.id.gw_list)
        // Clearing first means a repeated call rebuilds the list instead of appending duplicate
        // cards.
        container.removeAllViews()
        val gifworksDir = File(filesDir, "gifworks")
        // listFiles returns null when the directory is missing or cannot be listed, and the safe
        // calls below then fall back to an empty list, so the empty message is shown.
        val dirs = gifworksDir.listFiles()
        // A folder is dropped when readEntry returns null, i.e. when its metadata is missing or
        // malformed or names no usable file. An entry without createdAt gets 0 and so sorts last.
        val cacheEntries =
            dirs?.filter { it.isDirectory }?.mapNotNull { dir -> readEntry(dir, File(dir, "meta.json")) }?.sortedByDescending { it.createdAt }
                ?: emptyList()

        if (cacheEntries.isEmpty()) {
            val empty = TextView(this)
            empty.text = getString(R.string.gf_works_empty)
            empty.setTextColor(getColor(R.color.mp_muted))
            empty.textSize = 13f
            empty.gravity = Gravity.CENTER
            empty.setPadding(0, dpToPx(60), 0, 0)
            container.addView(empty)
            return
        }

        for (entry in cacheEntries) {
            val card = LinearLayout(this)
            card.orientation = LinearLayout.VERTICAL
            card.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.bottomMargin = dpToPx(16) }

            val header = LinearLayout(this)
            header.orientation = LinearLayout.HORIZONTAL
            header.gravity = Gravity.CENTER_VERTICAL

            val titleView = TextView(this)
            titleView.text = entry.title
            titleView.setTextColor(getColor(R.color.mp_ink))
            titleView.textSize = 14f
            titleView.setTypeface(titleView.typeface, Typeface.BOLD)
            // Zero width with weight 1 gives the title all leftover header space, which pushes the
            // time and the button label to the right edge.
            titleView.layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            )
            header.addView(titleView)

            val timeView = TextView(this)
            // createdAt is read as epoch milliseconds and shown relative to now, such as "5
            // minutes ago".
            timeView.text = DateUtils.getRelativeTimeSpanString(entry.createdAt)
            timeView.setTextColor(getColor(R.color.mp_muted))
            timeView.textSize = 11f
            header.addView(timeView)

            val deleteBtn = TextView(this)
            deleteBtn.text = getString(R.string.gf_works_delete)
            deleteBtn.setTextColor(getColor(R.color.mp_muted))
            deleteBtn.textSize = 12f
            deleteBtn.setPadding(dpToPx(10), dpToPx(4), 0, dpToPx(4))
            deleteBtn.setOnClickListener(ContactClickListener(4, entry, this))
            header.addView(deleteBtn)

            card.addView(header)

            val scrollView = HorizontalScrollView(this)
            scrollView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = dpToPx(6) }

            val frames = LinearLayout(this)
            frames.orientation = LinearLayout.HORIZONTAL
            // Only the first 12 files of an entry get a fixed 96dp square cell. Any further files
            // are not shown.
            for (gif in entry.files.take(12)) {
                val cell = FrameLayout(this)
                cell.layoutParams = LinearLayout.LayoutParams(dpToPx(96), dpToPx(96)).also {
                    it.rightMargin = dpToPx(8)
                }
                cell.setBackgroundResource(R.drawable.bg_card_skeleton)
                // If a file fails to decode as a GIF, the error is swallowed and the cell keeps
                // only its skeleton background, so one bad file does not stop the rest of the
                // list.
                try {
                    val gifView = GifImageView(this)
                    gifView.setImageDrawable(GifDrawable(gif))
                    gifView.setOnClickListener(ContactClickListener(5, this, gif))
                    cell.addView(
                        gifView,
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        ),
                    )
                } catch (_: Throwable) {
                }
                frames.addView(cell)
            }
            scrollView.addView(frames)
            card.addView(scrollView)

            container.addView(card)
        }
    }

    private fun readEntry(dir: File, metaFile: File): CacheEntry? {
        if (!metaFile.exists()) return null
        // Unreadable or invalid JSON makes the whole folder count as no entry.
        val json = try { JSONObject(metaFile.readText()) } catch (_: Throwable) { return null }
        val filesArr = json.optJSONArray("files") ?: return null
        // File names are resolved inside the entry's folder, and names whose file is missing or
        // zero-length are filtered out.
        val files = (0..<filesArr.length()).map { File(dir, filesArr.optString(it)) }
            .filter { it.exists() && it.length() > 0 }
        if (files.isEmpty()) return null
        // Missing keys fall back to mode "stickers", an empty title and createdAt 0.
        return CacheEntry(
            dir,
            json.optString("mode", "stickers"),
            json.optString("title", ""),
            json.optLong("createdAt", 0),
            files,
        )
    }

    companion object {
        const val NO_VALUE = 0
    }
}
