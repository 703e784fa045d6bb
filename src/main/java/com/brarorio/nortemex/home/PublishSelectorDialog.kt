/*
 * Shows a bottom-anchored publish picker with a title and one colored card per entry. Tapping a
 * card closes the dialog and opens the canvas activity with that card's entry mode, or the style
 * workshop when the mode is null. Cards are built in code from the entries list, and each takes
 * the background at the same index in cardDrawables. onStart finishes the window styling begun in
 * onCreateView.
 */
package com.brarorio.nortemex.home

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.NorteMexActivity

class PublishSelectorDialog : DialogFragment() {

    /**
     * Built lazily because getString needs the fragment attached, and the first use is in
     * onCreateView. Each pair is a card title and the entry_mode extra it passes, with null
     * routing to the workshop instead.
     */
    private val entries: Array<Pair<String, String?>> by lazy {
        arrayOf(
            getString(R.string.home_card_paint) to "paint",
            getString(R.string.home_card_imageproc) to null,
            getString(R.string.home_card_gif) to "gif",
            getString(R.string.home_card_animate) to "animate"
        )
    }

    /**
     * Indexed by entry position, so it must hold at least as many drawables as entries has pairs;
     * there are four of each here.
     */
    private val cardDrawables = intArrayOf(
        R.drawable.bg_card_pink,
        R.drawable.bg_card_purple,
        R.drawable.bg_card_blue,
        R.drawable.bg_card_orange
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }

        val ctx = requireContext()
        // Padding and margins here are raw pixels, not dp, so their physical size varies with
        // screen density.
        val pad = 32
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad + 8, pad, pad + 16)
            setBackgroundColor(android.graphics.Color.WHITE)
        }

        TextView(ctx).apply {
            text = getString(R.string.nav_publish)
            textSize = 17f
            // The ARGB literal is a Long above the Int range; toInt keeps its bits as an opaque
            // color.
            setTextColor(0xFF111111.toInt())
            gravity = Gravity.CENTER
        }.let {
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 36 }
            layout.addView(it, lp)
        }

        entries.forEachIndexed { i, (title, mode) ->
            TextView(ctx).apply {
                text = title
                textSize = 15f
                setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER
                setBackgroundResource(cardDrawables[i])
                setOnClickListener {
                    // The dialog is dismissed first, allowing state loss so the tap still works
                    // after the host has saved its state.
                    dismissAllowingStateLoss()
                    // 没有入口模式的卡片进入风格工坊
                    if (mode == null) {
                        startActivity(Intent(ctx, StyleWorkshopActivity::class.java))
                        return@setOnClickListener
                    }
                    startActivity(Intent(ctx, NorteMexActivity::class.java).apply {
                        putExtra("entry_mode", mode)
                    })
                }
            }.let {
                // Each card is 120 pixels tall, with a 20-pixel gap below it.
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    120
                ).apply { bottomMargin = 20 }
                layout.addView(it, lp)
            }
        }
        return layout
    }

    override fun onStart() {
        super.onStart()
        // Clears the default dialog window background so only the white layout is drawn. The
        // size is set again here because installing the content view resets a floating window
        // to wrap content.
        dialog?.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
