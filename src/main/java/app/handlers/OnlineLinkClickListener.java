/*
 * Handles clicks in the add-link dialog, with one listener class shared by several buttons. The
 * action code set at construction picks the behaviour: 0 and 1 close the dialog, 2 pastes the
 * clipboard text into the input field, and any other value submits the link.
 */
package app.handlers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment;

import java.util.Objects;

public final class OnlineLinkClickListener implements View.OnClickListener {
    public final int action;
    public final OnlineAddLinkDialogFragment fragment;

    public OnlineLinkClickListener(OnlineAddLinkDialogFragment onlineAddLinkDialogFragment, int action) {
        this.action = action;
        this.fragment = onlineAddLinkDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        CharSequence charSequence = null;
        OnlineAddLinkDialogFragment onlineAddLinkDialogFragment;
        // Cases 0 and 1 do the same thing; each only dismisses the dialog.
        switch (this.action) {
            case 0:
                onlineAddLinkDialogFragment = this.fragment;
                Objects.requireNonNull(onlineAddLinkDialogFragment, "this$0");
                onlineAddLinkDialogFragment.dismiss();
                break;
            case 1:
                onlineAddLinkDialogFragment = this.fragment;
                Objects.requireNonNull(onlineAddLinkDialogFragment, "this$0");
                onlineAddLinkDialogFragment.dismiss();
                break;
            // Paste: reads text from the first clipboard item and puts it into the input field.
            case 2:
                onlineAddLinkDialogFragment = this.fragment;
                Objects.requireNonNull(onlineAddLinkDialogFragment, "this$0");
                Context context = onlineAddLinkDialogFragment.getContext();
                // A fragment that is no longer attached has no context, so the clipboard is not
                // read and nothing is pasted.
                if (context != null) {
                    try {
                        Object systemService = context.getSystemService("clipboard");
                        ClipboardManager clipboardManager = null;
                        // The instanceof check leaves clipboardManager null if the service is
                        // missing or of another type, so the paste is skipped.
                        if (systemService instanceof ClipboardManager) {
                            clipboardManager = (ClipboardManager) systemService;
                        }
                        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                            ClipData primaryClip = clipboardManager.getPrimaryClip();
                            if (primaryClip != null) {
                                // Only the first item of the primary clip is used, even if the
                                // clip holds more.
                                ClipData.Item itemAt = primaryClip.getItemAt(0);
                                if (itemAt != null) {
                                    // coerceToText also turns URI or intent items into text, so
                                    // the field gets a string whatever kind of item was copied.
                                    charSequence = itemAt.coerceToText(context);
                                }
                            }
                        }
                    } catch (Exception unused) {
                    }
                }
                // An empty or missing clip leaves the current field text as it is.
                if (!(charSequence == null || charSequence.length() == 0)) {
                    EditText editText = onlineAddLinkDialogFragment.inputField;
                    if (editText != null) {
                        editText.setText(charSequence);
                    }
                    EditText editText2 = onlineAddLinkDialogFragment.inputField;
                    if (editText2 != null) {
                        // Puts the cursor after the pasted text, for example at position 20 for a
                        // 20-character link.
                        editText2.setSelection(charSequence.length());
                        break;
                    }
                }
                break;
            // Every action code other than 0, 1 and 2 lands here and submits the current input.
            default:
                onlineAddLinkDialogFragment = this.fragment;
                onlineAddLinkDialogFragment.submitLink();
                break;
        }
    }
}
