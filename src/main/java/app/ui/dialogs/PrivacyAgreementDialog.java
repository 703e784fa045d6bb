/*
 * Shows the privacy agreement dialog. create wraps the activity in the agreement style and stores
 * that themed context, and onStart uses it to inflate the layout, read dimensions and reach the
 * window service, so the dialog must come from create rather than the bare constructor. Each start
 * rebuilds the content: the welcome text gets two links, both answer buttons share one
 * ActionClickListener, and the window is fitted to the screen.
 */
package app.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.widget.UrlClickableSpan;
import com.brarorio.nortemex.widget.ActionClickListener;

import android.app.Activity;

public final class PrivacyAgreementDialog extends AlertDialog {
    /**
     * Set only by create; onStart dereferences it without a check.
     */
    public ContextThemeWrapper themedContext;
    public ColorListener callback;

    public static PrivacyAgreementDialog create(Activity baseActivity) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(baseActivity, R.style.AgreementDialogStyle);
        PrivacyAgreementDialog privacyAgreementDialog = new PrivacyAgreementDialog(contextThemeWrapper);
        privacyAgreementDialog.themedContext = contextThemeWrapper;
        return privacyAgreementDialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Context context = this.themedContext;
        // Inflated on every onStart, so a dialog shown again gets a fresh view and fresh
        // listeners.
        View inflate = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.dialog_privacy_agreement, null);
        setContentView(inflate);
        TextView textView = (TextView) findViewById(R.id.app_agreement_welcome_tips_id);
        String tips1 = getContext().getString(R.string.app_agreement_welcome_tips_1);
        String tips2 = getContext().getString(R.string.app_agreement_welcome_tips_2);
        String tips3 = getContext().getString(R.string.app_agreement_welcome_tips_3);
        String tips4 = getContext().getString(R.string.app_agreement_welcome_tips_4);
        // Offsets below index into this concatenation. Example: with tips1 of 10 characters and
        // tips2 of 4, the guide link covers 10 to 14, the separator sits at 14 and the privacy
        // link begins at 15.
        SpannableString spannable = new SpannableString(tips1 + tips2 + "、" + tips3 + tips4);
        UrlClickableSpan urlSpan = new UrlClickableSpan(com.brarorio.nortemex.BuildConfig.MP_PRIVACY_USER_GUIDE_URL);
        // Text typed at either edge is not added to the link.
        spannable.setSpan(urlSpan, tips1.length(), tips1.length() + tips2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        UrlClickableSpan urlSpan2 = new UrlClickableSpan(com.brarorio.nortemex.BuildConfig.MP_PRIVACY_MAIN_URL);
        // The privacy link starts after the separator character
        spannable.setSpan(urlSpan2, tips1.length() + tips2.length() + 1, tips1.length() + tips2.length() + 1 + tips3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without LinkMovementMethod the spans are drawn but taps on them do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ActionClickListener agreementClickListener = new ActionClickListener(this, 4);
        inflate.findViewById(R.id.agreement_yes).setOnClickListener(agreementClickListener);
        inflate.findViewById(R.id.agreement_no).setOnClickListener(agreementClickListener);
        if (getWindow() != null) {
            // An int of -1 is 0xFFFFFFFF, an opaque white background.
            getWindow().setBackgroundDrawable(new ColorDrawable(-1));
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            int borderGap = (int) context.getResources().getDimension(R.dimen.dialog_options_popup_border_gap);
            // Screen size less the border gap on each side; a 1080-pixel-wide screen with a
            // 24-pixel gap leaves 1032.
            int availableWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - (borderGap * 2);
            int availableHeight = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() - (borderGap * 2);
            int maxHeight = (int) context.getResources().getDimension(R.dimen.dialog_options_popup_max_height);
            int maxWidth = (int) context.getResources().getDimension(R.dimen.dialog_options_popup_max_width);
            // On short screens the logo is hidden to free vertical space.
            if (availableHeight < maxHeight) {
                findViewById(R.id.popup_dialog_logo_icon).setVisibility(View.GONE);
            }
            // Width is the smaller of the room available and the maximum; with 1032 available and
            // a 900 maximum the dialog is 900 wide.
            if (availableWidth < maxWidth) {
                layoutParams.width = availableWidth;
            } else {
                layoutParams.width = maxWidth;
            }
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    public PrivacyAgreementDialog(@NonNull Context context) {
        super(context);
    }
}
