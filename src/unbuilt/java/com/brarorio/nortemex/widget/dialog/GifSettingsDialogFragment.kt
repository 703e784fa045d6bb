/*
 * A bottom-aligned export settings sheet for format, quality, speed, size ratio and background. It
 * also shows how much export quota is left. initViews loads saved values from the
 * "app_runtime_Preferences" store into the controls. The seek bars and the two bottom buttons are
 * handed to SeekBarChangeHandler and GifSettingsClickListener with case numbers. On dismiss,
 * saveSettings writes the controls back to the same keys. Ratio seek-bar progress is one below the
 * stored denominator, so the read and write paths must keep that offset in step.
 */
package com.brarorio.nortemex.widget.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.handlers.ActionListener
import app.handlers.GifSettingsClickListener
import app.handlers.SeekBarChangeHandler
import app.reward.Entitlement
import com.brarorio.nortemex.R
import com.brarorio.nortemex.data.AdRewardHelper
import kotlin.math.max

class GifSettingsDialogFragment : BaseDialogFragment() {
    /**
     * Set from outside; this class never calls it.
     */
    var callback: ActionListener? = null
    lateinit var formatGroup: RadioGroup
    lateinit var qualityGroup: RadioGroup
    lateinit var speedSeekBar: SeekBar
    lateinit var ratioSeekBar: SeekBar
    lateinit var quotaTextView: TextView
    lateinit var backgroundGroup: RadioGroup
    lateinit var speedTextView: TextView
    lateinit var ratioTextView: TextView
    /**
     * Must be set before the view is built; when true, initViews hides the animated-only format
     * options and relabels the remaining two.
     */
    var staticOnly: Boolean = false

    override fun getLayoutRes(): Int = R.layout.dialog_gif_settings
    override fun getGravity(): Int = Gravity.BOTTOM
    override fun getPadding(): IntArray = intArrayOf(0, 0, 0, 0)

    override fun initViews(view: View) {
        formatGroup = view.findViewById(R.id.radio_group_format)
        qualityGroup = view.findViewById(R.id.radio_group_quality)
        speedSeekBar = view.findViewById(R.id.seekbar_speed)
        speedTextView = view.findViewById(R.id.speed_text)
        ratioSeekBar = view.findViewById(R.id.seekbar_ratio)
        ratioTextView = view.findViewById(R.id.ratio_text)
        backgroundGroup = view.findViewById(R.id.radio_group_background)
        quotaTextView = view.findViewById(R.id.tv_quota_left)
        if (staticOnly) {
            view.findViewById<View>(R.id.export_preview_hint).visibility = View.GONE
            view.findViewById<View>(R.id.radio_format_draw_only).visibility = View.GONE
            view.findViewById<View>(R.id.radio_format_heic).visibility = View.GONE
            view.findViewById<TextView>(R.id.radio_format_draw_bg).setText(R.string.export_fmt_static)
            view.findViewById<TextView>(R.id.radio_format_gif).setText(R.string.export_fmt_gif)
        }
        // The format is not persisted; every opening starts on the with-background option.
        formatGroup.check(R.id.radio_format_draw_bg)

        val prefs = context!!.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
        // The default of 2 falls to the else branch, so a fresh install shows the low quality
        // option.
        val quality = prefs.getInt("gif_quality", 2)
        qualityGroup.check(when (quality) {
            0 -> R.id.radio_quality_ultra
            1 -> R.id.radio_quality_hd
            else -> R.id.radio_quality_ld
        })

        // The default speed of 91 shows as a 0.18 delay: (200 − 182) × 0.01.
        val speed = prefs.getInt("gif_speed", 91)
        speedSeekBar.setProgress(speed, false)
        speedTextView.text = formatSpeedTip(speed)
        // Without HD export the ratio cannot go below 1/4
        var ratio = prefs.getInt("gif_ratio", 4).let {
            // Stored values are denominators. Example without HD export: a stored 2 becomes max(2,
            // 4) = 4, and then progress 3, shown as 1/4.
            if (!Entitlement.hasHdExport(context!!)) max(it, 4) else it
        } - 1
        if (!Entitlement.hasHdExport(requireContext())) {
            // Clamps the progress to at least 3, the same 1/4 floor expressed as seek-bar
            // progress.
            ratio = max(ratio, 3)
        }
        ratioSeekBar.setProgress(ratio, false)
        ratioTextView.text = formatRatioTip(ratio)
        val background = prefs.getInt("gif_background", 0)
        backgroundGroup.check(if (background == 0) R.id.radio_no_background else R.id.radio_with_background)

        val quotaContext = context
        if (quotaContext != null) {
            // Int.MAX_VALUE stands for unlimited and is matched again below to pick the unlimited
            // text.
            val quotaLeft = if (Entitlement.hasUnlimitedQuota(quotaContext)) {
                Int.MAX_VALUE
            } else {
                val adPrefs = quotaContext.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE)
                // Reads the remaining quota under AdRewardHelper.lock, so the read does not
                // interleave with other code that holds the same lock.
                synchronized(AdRewardHelper.lock) {
                    AdRewardHelper.remainingQuota(adPrefs)
                }
            }
            quotaTextView.visibility = View.VISIBLE
            quotaTextView.text = when {
                quotaLeft == Int.MAX_VALUE -> getString(R.string.quota_left_unlimited)
                // Zero or negative quota both show the "none" message; only positive counts are
                // formatted into the text.
                quotaLeft <= 0 -> getString(R.string.quota_left_none)
                else -> getString(R.string.quota_left, quotaLeft)
            }
        }

        speedSeekBar.setOnSeekBarChangeListener(SeekBarChangeHandler(this, 0))
        ratioSeekBar.setOnSeekBarChangeListener(SeekBarChangeHandler(this, 1))
        view.findViewById<TextView>(R.id.btn_neutral).setOnClickListener(GifSettingsClickListener(this, 0))
        view.findViewById<TextView>(R.id.btn_negative).setOnClickListener(GifSettingsClickListener(this, 1))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A translucent, untitled style, so only the sheet layout is drawn over the screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    fun saveSettings() {
        // If the dismiss comes before initViews has run, the controls do not exist, and nothing is
        // saved.
        if (!this::qualityGroup.isInitialized) return
        // Maps the checked radio button back to 0, 1 or 2; anything unrecognised saves as 2,
        // matching the else case on load.
        val quality = when (qualityGroup.checkedRadioButtonId) {
            R.id.radio_quality_ultra -> 0
            R.id.radio_quality_hd -> 1
            else -> 2
        }
        context!!.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).edit()
            .putInt("gif_quality", quality).apply()
        context!!.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).edit()
            .putInt("gif_speed", speedSeekBar.progress).apply()
        context!!.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).edit()
            .putInt("gif_ratio", ratioSeekBar.progress + 1).apply()
        context!!.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).edit()
            .putInt("gif_background", if (backgroundGroup.checkedRadioButtonId == R.id.radio_no_background) 0 else 1).apply()
    }

    fun formatRatioTip(progress: Int): String {
        // Example: progress 3 gives ratio 4, shown as "…: 1/4".
        val ratio = progress + 1
        return "${resources.getString(R.string.gif_settings_ratio_seek_tips)}${String.format(": 1/%d", ratio)}"
    }

    fun formatSpeedTip(progress: Int): String {
        // The delay drops by 0.02 per progress step, from 2.00 at 0 down to 0.00 at 100.
        var delay = (200 - progress * 2) * 0.01f
        // At the top of the range the formula gives 0, so it is raised to 0.01 and the tip never
        // shows a zero delay.
        if (progress == 100) {
            delay = max(delay, 0.01f)
        }
        return "${resources.getString(R.string.gif_settings_speed_seek_tips)}${String.format("%.2f", delay)}${resources.getString(R.string.gif_settings_speed_seek_tips_2)}"
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        saveSettings()
    }
}
