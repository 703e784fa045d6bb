/*
 * A title bar that inflates its own layout into itself and keeps the back, title and settings
 * views found there. Both clicks go to one ConfirmListener, told apart by the index given to each
 * ConfirmClickListener, and showIcons turns on the icon images.
 */
package com.brarorio.nortemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarorio.nortemex.R;

public class SimpleTitleLayout extends RelativeLayout {
    public final View backView;
    public final View settingsView;
    public final TextView titleView;
    public SimpleTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Inflation must run before the lookups below, which need the inflated children.
        inflate(context, R.layout.simple_layout_title, this);
        backView = findViewById(R.id.main_title_layout_back);
        titleView = (TextView) findViewById(R.id.simple_title_tv_titlename);
        settingsView = findViewById(R.id.simple_title_layout_settings);
    }

    public void setTitleText(int strRes) {
        titleView.setText(strRes);
    }

    public void setDavItemClickListener(final ConfirmListener callback) {
        // Index 0 marks the back view and 1 the settings view for the shared callback.
        final ConfirmClickListener backListener = new ConfirmClickListener(callback, 0);
        backView.setOnClickListener(backListener);
        final ConfirmClickListener settingsListener = new ConfirmClickListener(callback, 1);
        settingsView.setOnClickListener(settingsListener);
    }

    public final void showIcons(int rightIcon) {
        ((ImageView)findViewById(R.id.title_dav_left_icon)).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.title_dav_left_icon)).setImageResource(R.drawable.ic_title_back);
        // A resource id of 0 or less leaves the right icon unchanged; the left back icon is shown
        // on every call.
        if (rightIcon > 0) {
            ((ImageView)findViewById(R.id.title_dav_right_icon)).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.title_dav_right_icon)).setImageResource(rightIcon);
        }
    }
}
