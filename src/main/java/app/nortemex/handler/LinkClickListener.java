/*
 * Click listener for three settings links that opens a build-configured URL through
 * MagicSettingActivity.openWebPage, with the index chosen at construction.
 */
package app.nortemex.handler;

import android.view.View;

import com.brarorio.nortemex.BuildConfig;
import com.brarorio.nortemex.activity.MagicSettingActivity;

/**
 * 设置页三个链接（使用说明/隐私/问卷）的点击监听，index 区分目标 URL。
 */
public final class LinkClickListener implements View.OnClickListener {

    public final int index;
    public final MagicSettingActivity activity;

    public LinkClickListener(MagicSettingActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Index 0 opens the user guide URL and 1 the privacy URL; any other value, including
        // negatives, opens the feedback URL.
        switch (index) {
            case 0:
                MagicSettingActivity.openWebPage(activity, BuildConfig.MP_PRIVACY_USER_GUIDE_URL);
                break;
            case 1:
                MagicSettingActivity.openWebPage(activity, BuildConfig.MP_PRIVACY_MAIN_URL);
                break;
            default:
                MagicSettingActivity.openWebPage(activity, BuildConfig.MP_FEEDBACK_URL);
                break;
        }
    }
}
