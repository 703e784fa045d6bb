/*
 * Sheet for entering an online board link. setupViews finds the input and the two status labels.
 * It gives the close, paste and go buttons an OnlineLinkClickListener each, with codes 1, 2 and 3,
 * and adds a text watcher and an editor-action listener to the input. updateInputState shows
 * whether the current text is a valid board URL. submitLink trims the text and checks it; a valid
 * link is queued on the manager's executor, the sheet dismisses, and the listener is told. onStart
 * stretches the window over the screen and gives the scrim code 0.
 */
package com.brarorio.nortemex.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.handlers.EditorActionListener;
import app.handlers.LinkAddedCallback;
import app.handlers.LinkTextWatcher;
import app.handlers.OnlineLinkClickListener;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.MultiActionRunnable;
import com.brarorio.nortemex.data.PaintOnlineManager;

import kotlin.text.StringsKt;

public final class OnlineAddLinkDialogFragment extends BaseDialogFragment {

    public EditText inputField;
    public TextView okView;
    public TextView badView;
    /**
     * Kept as Object and cast to LinkAddedCallback in submitLink, so any other non-null type
     * throws ClassCastException there.
     */
    public Object listener;

    @Override
    public final int getLayoutResId() { return R.layout.sheet_online_add_link; }

    @Override
    public final void setupViews(View v) {
        inputField = v.findViewById(R.id.online_add_input);
        okView     = v.findViewById(R.id.online_add_ok);
        badView    = v.findViewById(R.id.online_add_bad);
        TextView closeBtn = v.findViewById(R.id.online_add_close);
        closeBtn.setOnClickListener(new OnlineLinkClickListener(this, 1));
        if (inputField != null) { inputField.addTextChangedListener(new LinkTextWatcher(this)); }
        TextView pasteBtn = v.findViewById(R.id.online_add_paste);
        pasteBtn.setOnClickListener(new OnlineLinkClickListener(this, 2));
        TextView goBtn = v.findViewById(R.id.online_add_go);
        goBtn.setOnClickListener(new OnlineLinkClickListener(this, 3));
        if (inputField != null) { inputField.setOnEditorActionListener(new EditorActionListener(this)); }
    }

    /**
     * url must be non-null. Empty text is neutral: normal background, error label hidden and ok
     * label hidden. A valid URL shows the ok label with its short name, and any other text shows
     * the error background and the error label.
     */
    public final void updateInputState(String url) {
        if (inputField == null) return;
        boolean isEmpty = url.length() == 0;
        boolean isOk    = PaintOnlineManager.isOnlineBoardUrl(url);
        inputField.setBackgroundResource(
                (isEmpty || isOk) ? R.drawable.bg_online_field : R.drawable.bg_online_field_error);
        if (badView != null) {
            badView.setVisibility((isEmpty || isOk) ? View.GONE : View.VISIBLE);
        }
        if (okView != null) {
            okView.setVisibility(isOk ? View.VISIBLE : View.GONE);
            if (isOk) {
                okView.setText(getString(
                        R.string.paint_online_add_ok,
                        PaintOnlineManager.shortName(url)));
            }
        }
    }

    public final void submitLink() {
        String raw = inputField != null && inputField.getText() != null
                ? inputField.getText().toString() : null;
        // Missing text becomes an empty string, so the validation and updateInputState never
        // receive null.
        String url = raw != null ? StringsKt.trim((CharSequence) raw).toString() : "";
        if (!PaintOnlineManager.isOnlineBoardUrl(url)) {
            updateInputState(url);
        } else {
            PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
            Context context = getContext();
            if (PaintOnlineManager.isOnlineBoardUrl(url)) {
                String trimmed = url.trim();
                // The work runs on the manager's executor with code 1, so dismissing the sheet
                // does not wait for it.
                manager.executor.execute(new MultiActionRunnable(manager, context, trimmed, 1));
            }
            dismissAllowingStateLoss();
            // The listener is notified after dismissal and receives the trimmed URL.
            if (listener != null) { ((LinkAddedCallback) listener).onAdded(url); }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // ADJUST_RESIZE shrinks the window when the keyboard opens, which keeps
                // bottom-anchored content above the keyboard.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                WindowManager.LayoutParams lp = window.getAttributes();
                // Match-parent size together with bottom gravity makes the window cover the whole
                // screen.
                lp.height  = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width   = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.BOTTOM;
                window.setAttributes(lp);
            }
        }
        // The scrim listener is attached here because getView returns the inflated root by this
        // point; its code is 0.
        View root = getView();
        if (root != null) {
            View scrim = root.findViewById(R.id.online_add_scrim);
            if (scrim != null) {
                scrim.setOnClickListener(new OnlineLinkClickListener(this, 0));
            }
        }
    }
}
