/*
 * A bottom-anchored sheet of GIF export settings that reads and writes the
 * "app_runtime_Preferences" store. setupViews binds the format, quality, speed, ratio and
 * background controls, restores the last saved values and shows the remaining export quota. It
 * also attaches seek-bar and button listeners. On every dismiss, saveSettings writes quality,
 * speed, ratio and background back under the same keys, using the inverse of each mapping used
 * when reading them, so values carry over between sessions. Format is never saved and always
 * starts on the static option. Entitlement limits the ratio to 1/4 or coarser and decides whether
 * the quota is unlimited; otherwise AdRewardHelper supplies the count.
 */
package com.brarorio.nortemex.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.AdRewardHelper;

import app.reward.Entitlement;
import app.reward.RewardGate;
import app.ui.dialogs.FormatSelectedListener;
import app.ui.dialogs.GifSettingsClickListener;
import app.ui.dialogs.SeekBarChangeListener;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;


public final class GifSettingsDialogFragment extends BaseDialogFragment {

    public FormatSelectedListener callback;
    public RadioGroup formatGroup;
    public RadioGroup qualityGroup;
    public SeekBar speedSeekBar;
    public TextView speedTextView;

    public SeekBar ratioSeekBar;
    public TextView ratioTextView;
    public RadioGroup backgroundGroup;
    public TextView quotaTextView;

    /**
     * Must be set before setupViews runs; when true, the preview hint and two format choices are
     * hidden and the other two choices are relabelled.
     */
    public boolean hideAdvanced;

    @Override
    public final int getGravity() {
        // Anchors the sheet to the bottom of the window.
        return Gravity.BOTTOM;
    }

    @Override
    public final int[] getPadding() {
        return new int[]{0, 0, 0, 0};
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.dialog_gif_settings;
    }

    @Override
    public final void setupViews(View view) {
        // Each lookup is checked by Intrinsics, which throws right away if the layout lacks the id
        // instead of failing later on a null view.
        View findViewById = view.findViewById(R.id.radio_group_format);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        formatGroup = (RadioGroup) findViewById;

        View findViewById2 = view.findViewById(R.id.radio_group_quality);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        qualityGroup = (RadioGroup) findViewById2;

        View findViewById3 = view.findViewById(R.id.seekbar_speed);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        speedSeekBar = (SeekBar) findViewById3;

        View findViewById4 = view.findViewById(R.id.speed_text);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        speedTextView = (TextView) findViewById4;

        View findViewById5 = view.findViewById(R.id.seekbar_ratio);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        ratioSeekBar = (SeekBar) findViewById5;

        View findViewById6 = view.findViewById(R.id.ratio_text);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
        ratioTextView = (TextView) findViewById6;

        View findViewById7 = view.findViewById(R.id.radio_group_background);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(...)");
        backgroundGroup = (RadioGroup) findViewById7;

        View findViewById8 = view.findViewById(R.id.tv_quota_left);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(...)");
        quotaTextView = (TextView) findViewById8;

        if (hideAdvanced) {
            view.findViewById(R.id.export_preview_hint).setVisibility(View.GONE);
            view.findViewById(R.id.radio_format_draw_only).setVisibility(View.GONE);
            view.findViewById(R.id.radio_format_heic).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.radio_format_draw_bg)).setText(R.string.export_fmt_static);
            ((TextView) view.findViewById(R.id.radio_format_gif)).setText(R.string.export_fmt_gif);
        }

        RadioGroup targetFormatGroup = formatGroup;
        if (targetFormatGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("formatGroup");
            throw null;
        }
        // Always starts on the static option, because saveSettings does not store the format.
        targetFormatGroup.check(R.id.radio_format_draw_bg);

        int savedQuality = getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
                .getInt("gif_quality", 2);
        RadioGroup targetQualityGroup = qualityGroup;
        if (targetQualityGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("qualityGroup");
            throw null;
        }
        // Stored 0 selects ultra and 1 selects HD. The default 2, and any other stored number,
        // selects LD.
        targetQualityGroup.check(savedQuality == 0 ? R.id.radio_quality_ultra : savedQuality == 1 ? R.id.radio_quality_hd : R.id.radio_quality_ld);

        SeekBar targetSpeedSeekBar = speedSeekBar;
        if (targetSpeedSeekBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("speedSeekBar");
            throw null;
        }
        // The default 91 shows as a factor of 0.18, since 200 − 91 × 2 = 18 and 18 × 0.01 = 0.18.
        int savedSpeed = getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
                .getInt("gif_speed", 91);
        targetSpeedSeekBar.setProgress(savedSpeed, false);

        TextView targetSpeedTextView = speedTextView;
        if(null == targetSpeedTextView){
            Intrinsics.throwUninitializedPropertyAccessException("speedTextView");
            throw null;
        }
        targetSpeedTextView.setText(formatSpeedText(savedSpeed));

        // Stored as the denominator counted from 1, while the seek bar counts from 0. The default
        // 4 means 1/4.
        int savedRatio = getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
                .getInt("gif_ratio", 4);

        // Without the entitlement the ratio cannot go below 1/4
        if(!Entitlement.INSTANCE.hasHdExport(getContext())){
            savedRatio = Math.max(savedRatio, 4);
        }
        // Inverse of the +1 in saveSettings. For example, without the entitlement a stored 2 is
        // raised to 4 and becomes progress 3, which shows as 1/4.
        int ratioProgress = savedRatio - 1;
        if(!Entitlement.INSTANCE.hasHdExport(requireContext())){
            ratioProgress = Math.max(ratioProgress, 3);
        }
        
        if (ratioSeekBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ratioSeekBar");
            throw null;
        }
        ratioSeekBar.setProgress(ratioProgress, false);
        if (ratioTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ratioTextView");
            throw null;
        }
        ratioTextView.setText(formatRatioText(ratioProgress));

        int savedBackground = getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
                .getInt("gif_background", 0);
        RadioGroup targetBackgroundGroup = backgroundGroup;
        if (targetBackgroundGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("backgroundGroup");
            throw null;
        }
        // Zero selects no background and any other stored number selects the background option;
        // saveSettings writes only 0 or 1.
        targetBackgroundGroup.check(savedBackground == 0 ? R.id.radio_no_background : R.id.radio_with_background);

        Context context = getContext();
        if (context != null) {
            Handler mainHandler = RewardGate.mainHandler;
            int quotaLeft;
            // Integer.MAX_VALUE serves as the marker for unlimited exports, which the text below
            // tests for.
            if (Entitlement.INSTANCE.hasUnlimitedExport(context)) {
                quotaLeft = Integer.MAX_VALUE;
            } else {
                SharedPreferences adPreferences = context.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE);
                // The reward count is refreshed under AdRewardHelper.lock, so it does not run at
                // the same time as other code that holds that lock.
                synchronized (AdRewardHelper.lock) {
                    quotaLeft = AdRewardHelper.refreshRewardCount(adPreferences);
                }
            }
            View targetQuotaTextView = quotaTextView;
            if (targetQuotaTextView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("quotaTextView");
                throw null;
            }
            targetQuotaTextView.setVisibility(View.VISIBLE);
            TextView targetQuotaTextView2 = quotaTextView;
            if (targetQuotaTextView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("quotaTextView");
                throw null;
            }
            // There are three outcomes: the unlimited marker shows the unlimited text, zero or
            // less shows the none text, and any other count, such as 3, is filled into quota_left.
            targetQuotaTextView2.setText(quotaLeft == Integer.MAX_VALUE ? getString(R.string.quota_left_unlimited) : quotaLeft <= 0 ? getString(R.string.quota_left_none) : getString(R.string.quota_left, new Object[]{Integer.valueOf(quotaLeft)}));
        }

        SeekBar targetSpeedSeekBar2 = speedSeekBar;

        if(null == targetSpeedSeekBar2){
            Intrinsics.throwUninitializedPropertyAccessException("speedSeekBar");
            throw null;
        }

        // Index 0 marks the speed bar and index 1 the ratio bar for the shared listener class.
        targetSpeedSeekBar2.setOnSeekBarChangeListener(new SeekBarChangeListener(this, 0));

        SeekBar targetRatioSeekBar = ratioSeekBar;
        if(null == targetRatioSeekBar){
            Intrinsics.throwUninitializedPropertyAccessException("ratioSeekBar");
            throw null;
        }

        targetRatioSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this, 1));

        TextView neutralButton = view.findViewById(R.id.btn_neutral);
        TextView negativeButton = view.findViewById(R.id.btn_negative);

        // Index 0 handles the neutral button and index 1 the negative one.
        neutralButton.setOnClickListener(new GifSettingsClickListener(this, 0));

        negativeButton.setOnClickListener(new GifSettingsClickListener(this, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is the value of DialogFragment.STYLE_NO_TITLE; the translucent theme goes with it.
        setStyle(1, android.R.style.Theme_Translucent);

    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        super.onDismiss(dialog);
        // Saving happens on every dismiss, whichever way the sheet was closed, so the buttons do
        // not need to save.
        saveSettings();
    }

    /**
     * Each key is written with its own edit and apply, so every value is committed separately and
     * asynchronously.
     */
    public final void saveSettings() {
        RadioGroup targetQualityGroup = qualityGroup;
        // Nothing to save when the views were never set up
        if (targetQualityGroup == null) {
            return;
        }
        if (targetQualityGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("qualityGroup");
            throw null;
        }
        // Inverse of the mapping in setupViews: ultra gives 0, HD gives 1, and anything else gives
        // 2.
        int formatValue = targetQualityGroup.getCheckedRadioButtonId() == R.id.radio_quality_ultra ? 0 :
                targetQualityGroup.getCheckedRadioButtonId() == R.id.radio_quality_hd ? 1 : 2;
        getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
                .edit()
                .putInt("gif_quality", formatValue)
                .apply();

        Context context = getContext();
        SeekBar targetSpeedSeekBar2 = speedSeekBar;

        if(null == targetSpeedSeekBar2){
            Intrinsics.throwUninitializedPropertyAccessException("speedSeekBar");
            throw null;
        }

        int speedValue = targetSpeedSeekBar2.getProgress();
        context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
                .edit()
                .putInt("gif_speed", speedValue)
                .apply();

        Context context2 = getContext();
        SeekBar targetRatioSeekBar = ratioSeekBar;

        if(null == targetRatioSeekBar){
            Intrinsics.throwUninitializedPropertyAccessException("ratioSeekBar");
            throw null;
        }
        
        // Stored counting from 1. For example, progress 3 is saved as 4 and is read back as 1/4.
        int ratioValue = targetRatioSeekBar.getProgress() + 1;

        context2.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
                .edit()
                .putInt("gif_ratio", ratioValue)
                .apply();

        RadioGroup targetBackgroundGroup2 = backgroundGroup;
        if (targetBackgroundGroup2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("backgroundGroup");
            throw null;
        }

        // Any checked id other than no background, including none checked, saves 1.
        int backgroundValue = targetBackgroundGroup2.getCheckedRadioButtonId() == R.id.radio_no_background ? 0 : 1;
        getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE)
                .edit()
                .putInt("gif_background", backgroundValue)
                .apply();
    }

    public final String formatSpeedText(int progress) {
        // Progress 0..100 maps to a speed factor of 2.00..0.01
        float value = (200 - progress * 2) * 0.01f;
        // Without this clamp the top position would show a factor of 0.00, because (200 − 200) ×
        // 0.01 = 0.
        if (progress == 100) {
            value = Math.max(value, 0.01f);
        }
        // "%.2f" formats with the default locale, so the decimal separator may be a comma. For
        // example, progress 50 shows 1.00.
        String format = String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(value)}, 1));
        return getResources().getString(R.string.gif_settings_speed_seek_tips) + format + getResources().getString(R.string.gif_settings_speed_seek_tips_2);
    }

    public final String formatRatioText(int progress) {
        // The progress is shown as a denominator one greater than itself; for example, progress 3
        // appends ": 1/4" to the tip text.
        return getResources().getString(R.string.gif_settings_ratio_seek_tips) + (String.format(": 1/%d", Arrays.copyOf(new Object[]{Integer.valueOf(progress + 1)}, 1)));
    }
}
