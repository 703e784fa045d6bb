/*
 * A link span that opens its URL inside SimpleWebviewActivity and draws in the paint's link color
 * without an underline.
 */
package com.brarorio.nortemex.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.brarorio.nortemex.activity.SimpleWebviewActivity;

public final class UrlClickableSpan extends ClickableSpan {
    public final String url;
    public UrlClickableSpan(String str) {
        this.url = str;
    }


    @Override
    public final void onClick(View view) {
        // The cast sits outside the try, so only failures after it are caught.
        TextView textView = (TextView) view;
        try {
            Context context = textView.getContext();
            Intent intent = new Intent(context, SimpleWebviewActivity.class);
            intent.setData(Uri.parse(this.url));
            // Any exception from parsing the URL or starting the activity is printed, and the
            // click then does nothing more.
            textView.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(textPaint.linkColor);
        textPaint.setUnderlineText(false);
    }
}
