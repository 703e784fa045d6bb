/*
 * Shows a finished styled image, read from the path in extra_result_path and titled by
 * extra_style_name or a default string. It offers save, share, upload and two ways into the
 * canvas. Saving writes a timestamped file into the directory from StorageUtils.getDcimPath; save
 * and share first pass RewardUtils.requireRewardedExport and do their work in its callback.
 * Sharing looks up the saved file's MediaStore id to build a content Uri. The upload button's
 * visibility follows PublishConfig.uploadEnabled, which is re-fetched each time the activity
 * resumes.
 */
package com.brarorio.nortemex.home;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BackgroundInfoConfig;

import background.BackgroundHolder;
import background.BackgroundType;
import app.handler.BaseActivity;
import app.export.ExportFormat;
import app.export.RewardUtils;
import app.publish.PublishConfig;
import app.publish.PublishManager;
import app.gallery.StorageUtils;

import h5.k_2;

import java.io.File;

/**
 * 成片预览页：保存到相册 / 分享 / 上传 / 动效 / 继续编辑（带成片进画布）。
 */
public final class StyleResultActivity extends BaseActivity {

    private String resultPath = "";
    private String styleName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style_result);

        // With no extra the path is empty. decodeFile then returns null and the image view stays
        // blank.
        resultPath = getIntent().getStringExtra("extra_result_path");
        if (resultPath == null) resultPath = "";
        styleName = getIntent().getStringExtra("extra_style_name");
        if (styleName == null) styleName = "";

        findViewById(R.id.result_back).setOnClickListener(v -> (StyleResultActivity.this).goBack());
        TextView title = findViewById(R.id.result_title);
        title.setText(styleName.length() > 0 ? styleName : getString(R.string.workshop_result_title));

        ImageView img = findViewById(R.id.result_image);
        Bitmap bm = BitmapFactory.decodeFile(resultPath);
        if (bm != null) img.setImageBitmap(bm);

        findViewById(R.id.result_save).setOnClickListener(v -> (StyleResultActivity.this).saveToAlbumGated());
        findViewById(R.id.result_share).setOnClickListener(v -> (StyleResultActivity.this).share());
        findViewById(R.id.result_upload).setOnClickListener(v -> (StyleResultActivity.this).upload());
        findViewById(R.id.result_animate).setOnClickListener(v -> (StyleResultActivity.this).enterCanvasWithImage("animate"));
        findViewById(R.id.result_edit).setOnClickListener(v -> (StyleResultActivity.this).enterCanvasWithImage("paint"));

        // Applies the current flag at creation, so the button has a state before onResume's fetch
        // returns.
        applyUploadSwitch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次回到前台重新拉取上传开关，拉回后刷新按钮显隐。
        PublishConfig.fetchConfig(() -> {
            applyUploadSwitch();
            return x4.f_2.c;
        });
    }

    /** 上传按钮显隐随开关走。 */
    private void applyUploadSwitch() {
        android.view.View upload = findViewById(R.id.result_upload);
        upload.setVisibility(PublishConfig.uploadEnabled ? View.VISIBLE : View.GONE);
    }

    /** 保存成片后把它设为画布背景再进入画布；保存失败时照常进入画布。 */
    private void enterCanvasWithImage(String mode) {
        String share = saveToAlbum(); // 失败返回 null，不阻断进入画布
        if (share != null) {
            // 掩码 9：第 1、4 个参数取默认值
            BackgroundHolder.set(new BackgroundInfoConfig(0,
                    Uri.fromFile(new File(share)).toString(),
                    BackgroundType.ImageCenter, 0.0F, 9, null));
        }
        Intent intent = new Intent(this, NorteMexActivity.class);
        // mode is "animate" or "paint", matching the two buttons wired in onCreate.
        intent.putExtra("entry_mode", mode);
        startActivity(intent);
    }

    /** 复制成片到相册目录并通知媒体库；失败返回 null。 */
    private String saveToAlbum() {
        try {
            String dir = StorageUtils.getDcimPath(this);
            // The millisecond timestamp gives each save its own name, for example style_123.jpg.
            File out = new File(dir, "style_" + System.currentTimeMillis() + ".jpg");
            k_2.l0(new File(resultPath), out);
            // Registers the new file with the media library. queryMediaStoreUri needs this before
            // it can find a row for the path.
            StorageUtils.scanMediaFile(this, out);
            Toast.makeText(this, R.string.result_saved_tips, Toast.LENGTH_SHORT).show();
            return out.getAbsolutePath();
        } catch (Throwable t) {
            // Any failure, including one from the toast, yields null so callers can carry on.
            t.printStackTrace();
            return null;
        }
    }

    /** 经导出门控后保存到相册。 */
    private void saveToAlbumGated() {
        // Save and share pass the same STILL_IMAGE gate, and each produces a new file in the album
        // directory.
        RewardUtils.requireRewardedExport(this,
                ExportFormat.STILL_IMAGE, () -> {
                    if (saveToAlbum() == null) RewardUtils.incrementDailyCount(this);
                });
    }

    /** 经导出门控后保存并分享。 */
    private void share() {
        RewardUtils.requireRewardedExport(this,
                ExportFormat.STILL_IMAGE, () -> {
                    // Sharing always saves a fresh file first, so the shared item is that saved
                    // file, not resultPath itself.
                    String path = saveToAlbum();
                    if (path == null) {
                        RewardUtils.incrementDailyCount(this);
                        return;
                    }
                    // A null Uri, for example when the media library has no row for the path yet,
                    // leads to a toast instead of the chooser.
                    Uri uri = queryMediaStoreUri(path);
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the receiving app open the content Uri through this
                        // share intent.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, null));
                    } else {
                        Toast.makeText(this, R.string.result_share_from_album,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** 上传成片；开关关闭时只刷新按钮显隐。 */
    private void upload() {
        // The flag may have turned off since the button was shown. Hiding the button here brings
        // the screen in line with the flag without uploading.
        if (!PublishConfig.uploadEnabled) {
            applyUploadSwitch();
            return;
        }
        // Publishes resultPath, not an album file, together with the style name.
        PublishManager.publish(resultPath, styleName, false, null);
    }

    /** 把落盘文件的 content:// Uri 查出来——分享需要它能跨进程授权。 */
    private Uri queryMediaStoreUri(String path) {
        try (Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?",
                new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(cursor.getLong(0)));
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Delegates to onBackPressed, so the on-screen back control behaves like the system back
     * action.
     */
    private void goBack() {
        onBackPressed();
    }

}
