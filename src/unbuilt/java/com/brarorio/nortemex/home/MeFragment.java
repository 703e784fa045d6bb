/*
 * Builds the Me tab: its rows open the draft list and settings, the footer shows the package
 * version, and each resume refreshes a license line read from entitlement preferences. The Upload
 * row is hidden on every resume and again when the config fetch completes. When it is tapped, a
 * picked image goes from onActivityResult to uploadWorks, which copies it to a cache file,
 * compresses it and submits it. The uploading flag blocks a new pick until the submit callback
 * clears it.
 */
package com.brarorio.nortemex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.MagicSettingActivity;
import com.brarorio.nortemex.activity.PaintDraftActivity;

import app.analytics.BackgroundTask;
import app.export.EntitlementGate;
import app.io.StreamUtils;
import app.media.CompressedImage;
import app.publish.ImageUploader;
import app.publish.PendingUploadStore;
import app.publish.PublishConfig;
import app.publish.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Me tab: drafts, settings, works upload, license status and the version line.
 */
public final class MeFragment extends Fragment {

    /**
     * Request code for the image chooser; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int REQ_PICK_WORKS = 2001;
    /**
     * True from the start of submission until the submit callback runs; while it is set,
     * pickWorksImage returns without opening the chooser.
     */
    private boolean uploading = false;

    /** Keeps the Upload row hidden. */
    private void applyUploadSwitch() {
        // getView is null before the view exists or after it is destroyed, for example when the
        // fetchConfig callback arrives late; then nothing changes.
        android.view.View row = getView() != null ? getView().findViewById(R.id.me_upload) : null;
        if (row == null) return;
        row.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Open the draft list.
        view.findViewById(R.id.me_drafts).setOnClickListener((v) ->
                startActivity(new Intent(requireContext(), PaintDraftActivity.class)));
        // Open the settings page.
        view.findViewById(R.id.me_settings).setOnClickListener((v) ->
                startActivity(new Intent(requireContext(), MagicSettingActivity.class)));

        // Upload works: pick an image and submit it.
        view.findViewById(R.id.me_upload).setOnClickListener((v) -> pickWorksImage());

        // Personal-ads row is hidden.
        initPersonalAdsRow(view);

        // Footer version line.
        String vname = "";
        // If the version lookup throws, vname keeps its initial value and the footer still shows
        // the "v" prefix.
        try {
            vname = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (Throwable ignored) {}
        ((TextView) view.findViewById(R.id.me_version)).setText("v" + vname);
    }

    /**
     * Re-applies the upload switch once the config fetch completes, starts a
     * background task and refreshes the license status line.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The callback re-applies the switch once the fetch completes, and the direct call on the
        // next line applies it right away without waiting for the fetch.
        PublishConfig.fetchConfig(this::applyUploadSwitch);
        applyUploadSwitch();
        requireContext().getApplicationContext();
        new Thread(new BackgroundTask(1)).start();
        updateLicenseStatus();
    }

    /** Shows the license badge and the remaining premium time. */
    private void updateLicenseStatus() {
        View root = getView();
        if (root == null) return;
        Context ctx = getContext();
        if (ctx == null) return;
        TextView badge = root.findViewById(R.id.me_license_badge);
        TextView sub = root.findViewById(R.id.me_license_sub);
        try {
            if (EntitlementGate.hasFlag(ctx, "unlimited_export")) {
                badge.setText(R.string.me_license_paid);
                // Stays 0 unless the tier is premium and the expiry is still ahead of serverNow,
                // so a paid flag with no premium time shows zero hours.
                int hoursLeft = 0;
                SharedPreferences sp = ctx.getSharedPreferences("app_entitlement_Preferences", Context.MODE_PRIVATE);
                if ("premium".equals(sp.getString("tier", "free"))) {
                    long expires = sp.getLong("expires_at", 0L);
                    long remainSec = expires - EntitlementGate.serverNow(sp);
                    // Rounds partial hours up: 3601 seconds gives (3601+3599)/3600 = 2 hours, and
                    // exactly 3600 seconds gives 1 hour.
                    if (remainSec > 0) hoursLeft = (int) ((remainSec + 3599) / 3600);
                }
                // From 24 hours on, whole days are shown with truncation (50 hours gives 2 days);
                // below that, hours are shown, including 0.
                if (hoursLeft >= 24) {
                    sub.setText(getString(R.string.me_license_remaining_days, hoursLeft / 24));
                } else {
                    sub.setText(getString(R.string.me_license_remaining, hoursLeft));
                }
            } else {
                badge.setText(R.string.me_license_trial);
                sub.setText(R.string.me_license_none);
            }
        } catch (Throwable t) {
            // Any exception is only printed, so the badge and sub line may keep their previous
            // text.
            t.printStackTrace();
        }
    }

    /** Hides the personal-ads toggle row and its divider. */
    private void initPersonalAdsRow(@NonNull View root) {
        android.view.View row = root.findViewById(R.id.ad_enable_personal);
        android.view.View divider = root.findViewById(R.id.me_ads_divider);
        row.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    // Listeners for the personal-ads switch; not attached while the row is hidden.
    private static void onPersonalAdsToggled(Context context, CompoundButton button, boolean enabled) {
        // Persists the switch state under the personal-ads preference key.
        context.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("ad_personal_ads_enable", enabled).apply();
    }

    private static void onPersonalAdsRowClick(SwitchCompat toggle, View view) {
        toggle.setChecked(!toggle.isChecked());
    }

    private void pickWorksImage() {
        if (uploading) return;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, null), REQ_PICK_WORKS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, results for other requests and results without a URI all return without
        // uploading anything.
        if (requestCode != REQ_PICK_WORKS || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) return;
        uploadWorks(data.getData());
    }

    /** Copy the picked image into a cache file, compress it and submit it for review. */
    private void uploadWorks(@NonNull Uri uri) {
        // Rechecks the upload flag when the image arrives; if uploads are off, the row is hidden
        // and the picked image is dropped.
        if (!PublishConfig.getUploadEnabled()) { applyUploadSwitch(); return; }
        Context ctx = requireContext().getApplicationContext();
        // The millisecond timestamp in the file name keeps separate picks from sharing a cache
        // file.
        File raw = new File(ctx.getCacheDir(), "works_" + System.currentTimeMillis() + ".img");
        InputStream source;
        try {
            source = ctx.getContentResolver().openInputStream(uri);
            if (source == null) return;
        } catch (Throwable t) { t.printStackTrace(); return; }
        // Try-with-resources closes both streams whether or not the copy succeeds; on failure the
        // method returns before compressing.
        try (InputStream in = source;
             FileOutputStream out = new FileOutputStream(raw)) {
            StreamUtils.copy(in, out);
        } catch (Throwable t) { t.printStackTrace(); return; }

        CompressedImage comp = ImageUploader.compressToUpload(raw.getAbsolutePath());
        // The raw copy is deleted as soon as compression returns, whether or not compression
        // produced a result.
        raw.delete();
        if (comp == null) {
            Toast.makeText(requireContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        uploading = true;
        final java.io.File upFile = comp.imageFile;
        final String thumb = comp.thumbDataUrl;
        // The path is captured before the callback deletes the file, so the pending-upload store
        // can still key the thumbnail by it.
        final String sourcePath = upFile.getAbsolutePath();
        ImageUploader.submitForReview(upFile, null, "", thumb, new ResultCallback() {
            @Override public void onResult(boolean success, @Nullable String taskId, @Nullable String error) {
                // The flag is cleared before any other handling, so another pick is allowed
                // whether the upload succeeded or failed.
                uploading = false;
                if (success) {
                    if (taskId != null) {
                        // A success without a taskId still deletes the file and shows the
                        // submitted toast, but no pending thumbnail is recorded.
                        PendingUploadStore.getInstance().savePendingThumb(sourcePath, "", taskId);
                    }
                    upFile.delete();
                    // Toasts use the application context captured earlier, so they do not depend
                    // on the fragment still being attached when the callback runs.
                    Toast.makeText(ctx, R.string.upload_submitted, Toast.LENGTH_LONG).show();
                } else {
                    upFile.delete();
                    Toast.makeText(ctx, ImageUploader.uploadErrorMessage(error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
