/*
 * Runs the settings screen, and everything happens once in onCreate. It sets up the title bar and
 * shows the version text. It wires the three about rows and the contact row to listener objects,
 * and it hides the ad-privacy row. The static methods openWebPage and navigateBack take the
 * activity as a parameter, so code outside the class can open an in-app page or run the plain back
 * handling.
 */
package com.brarorio.nortemex.activity;

import analytics.Analytics;

import app.core.ActionHolder;
import app.nortemex.handler.ContactClickListener;
import app.nortemex.handler.LinkClickListener;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.widget.SimpleTitleLayout;

public class MagicSettingActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;

    // 为空时从 PackageManager 读取版本号
    public final String versionName = "";

    /**
     * The address travels as the intent data, which SimpleWebviewActivity loads in onCreate, or in
     * onNewIntent when an instance is reused.
     */
    public static void openWebPage(MagicSettingActivity activity, String address) {
        Intent intent = new Intent(activity, SimpleWebviewActivity.class);
        intent.setData(Uri.parse(address));

        activity.startActivity(intent);
    }

    // 供标题栏返回按钮调用父类的返回处理
    public static void navigateBack(MagicSettingActivity activity) {
        // The call goes through the private helper because the superclass back handling can't be
        // called on another instance from a static method.
        activity.callSuperBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_magic);

        Analytics.trackPage("settings");

        SimpleTitleLayout simpleTitle = findViewById(R.id.paint_draft_title);
        simpleTitle.setTitleText(R.string.app_setting);
        simpleTitle.showIcons(DEFAULT_MODE);
        simpleTitle.setDavItemClickListener(new ActionHolder(7, this));

        TextView versionTv = findViewById(R.id.app_version);
        String localVersionName = versionName;
        // versionName is a final empty string, so the installed package's versionName is read
        // here. If that lookup fails, the text is Unknown rather than blank.
        if (localVersionName.isEmpty()) {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                localVersionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                localVersionName = "Unknown";
            }
        }
        versionTv.setText(localVersionName);

        // One listener class serves all three rows, and the indexes 0, 1 and 2 tell the rows
        // apart.
        findViewById(R.id.about_user_agreement).setOnClickListener(new LinkClickListener(this, 0));
        findViewById(R.id.about_privacy).setOnClickListener(new LinkClickListener(this, 1));
        findViewById(R.id.about_comments).setOnClickListener(new LinkClickListener(this, 2));

        // The row and its divider are hidden together, so no stray separator line is left behind.
        findViewById(R.id.about_ad_privacy).setVisibility(View.GONE);
        findViewById(R.id.about_ad_privacy_divider).setVisibility(View.GONE);

        String emailAddress = getString(R.string.about_email_address);
        TextView contactUsSub = findViewById(R.id.contact_us_sub);
        // The subtitle and the click listener use the same address string, so the address shown is
        // the one used.
        contactUsSub.setText(getString(R.string.set_contact_us_sub, emailAddress));
        View contactUs = findViewById(R.id.contact_us);
        contactUs.setOnClickListener(new ContactClickListener(0, this, emailAddress));
    }

    private void callSuperBackPressed() {
        super.onBackPressed();
    }
}
