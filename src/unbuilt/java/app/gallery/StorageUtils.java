/*
 * Storage helpers for on-device model files, the camera folder, media permissions, file sizes and
 * dialogs. modelFileNames and modelFileSizes are parallel arrays read by isModelReady,
 * waitForModel and deleteInvalidModels, which judge each model file by its exact length.
 * getDcimPath falls back through a reflection scan of storage volumes and stores the built-in
 * volume it finds in internalSdcardPath for later calls. showPermissionDialog builds its content
 * and hands it to showConfirmDialog.
 */
package app.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import app.handler.BaseActivity;
import app.handler.DialogClickListener;

import com.google.android.gms.internal.ads.e3_2;
import com.brarorio.nortemex.R;

import dialog.DialogParams;
import dialog.PopupDialog;
import util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public abstract class StorageUtils {

    /**
     * Stays null until getDcimPath finds a non-removable volume; while it is null, each fallback
     * call repeats the reflection scan.
     */
    public static String internalSdcardPath;

    /**
     * Matched by index to the sizes below; a file counts as valid only at exactly the size with
     * the same index.
     */
    public static final String[] modelFileNames = { "mobile_pre.mnn", "mobile_pro.mnn", "mobile_seg.mnn", "frontalface.xml" };
    public static final long[] modelFileSizes = { 27928832L, 20665092L, 13759876L, 930126L };

    /**
     * Returns true only when every model file exists as a regular file of exactly its expected
     * length, so one missing or partly written file makes it false.
     */
    public static boolean isModelReady(File filesDir) {
        for (int i = 0; i < modelFileNames.length; i++) {
            File f = new File(new File(filesDir, "model"), modelFileNames[i]);
            if (!f.isFile() || f.length() != modelFileSizes[i]) return false;
        }
        return true;
    }

    
    /**
     * Polls every 100 ms for up to 120 s and ends with a final check, so a file finished right at
     * the deadline still counts. On interrupt it restores the interrupt flag and returns at once
     * with a last check.
     */
    public static boolean waitForModel(File filesDir) {
        long deadline = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < deadline) {
            if (isModelReady(filesDir)) return true;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return isModelReady(filesDir);
            }
        }
        return isModelReady(filesDir);
    }

    
    public static boolean hasPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing if a file of that name already exists, whatever its size, so a wrong-sized file
     * has to be removed (as deleteInvalidModels does) before it can be copied again.
     */
    public static void copyAssetToModel(Context context, String fileName) {
        String filesDir = PathUtils.join(new StringBuilder().append(context.getFilesDir()), File.separator, "model");
        File dir = new File(filesDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Creates filesDir/cache as a side effect; the copy below doesn't use it.
        File cachesDir = new File(context.getFilesDir() + File.separator + "cache");
        if (!cachesDir.exists()) {
            cachesDir.mkdirs();
        }

        File destFile = new File(filesDir, fileName);
        if (destFile.exists()) return;

        // Errors are only printed, and a copy that fails midway can leave a partly written
        // destination file behind.
        try (InputStream is = context.getAssets().open(fileName);
             FileOutputStream fos = new FileOutputStream(destFile)) {

            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            Log.d("FileUtil", "Copied asset file to " + destFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Returns public DCIM if it is writable, otherwise DCIM under the built-in volume. Some device
     * brands or models then get DCIM itself or an existing numbered subfolder. In every other case
     * the result is DCIM/Camera, which is created if missing.
     */
    public static String getDcimPath(Context context) {
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String dirPath = null;
        if (mediaStorageDir != null) {
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            if (mediaStorageDir.canWrite()) {
                dirPath = mediaStorageDir.getAbsolutePath();
            }
        }
        if (dirPath == null) {
            String sdcardPath = internalSdcardPath;
            if (sdcardPath == null) {
                sdcardPath = Environment.getExternalStorageDirectory().getPath();
                // List the storage volumes through the hidden StorageManager API
                StorageVolumeInfo[] volumes;
                // getVolumeList, getPath and isRemovable are reached by reflection; any Exception
                // or Error, including a missing method, leaves an empty volume array.
                try {
                    StorageManager storageManager = (StorageManager) context.getSystemService("storage");
                    Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
                    getVolumeList.setAccessible(true);
                    Object[] volumeList = (Object[]) getVolumeList.invoke(storageManager);
                    int length = volumeList.length;
                    volumes = new StorageVolumeInfo[length];
                    Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                    for (int i = 0; i < length; i++) {
                        Object volume = volumeList[i];
                        Method getPath = volumeClass.getDeclaredMethod("getPath");
                        if (!getPath.isAccessible()) {
                            getPath.setAccessible(true);
                        }
                        String path = (String) getPath.invoke(volume);
                        Method isRemovable = volumeClass.getDeclaredMethod("isRemovable");
                        if (!isRemovable.isAccessible()) {
                            isRemovable.setAccessible(true);
                        }
                        boolean removable = (Boolean) isRemovable.invoke(volume);
                        volumes[i] = new StorageVolumeInfo(path, removable);
                    }
                } catch (Exception | Error e) {
                    Log.e("e", "e getStorageVolumeArray() failed.", e);
                    volumes = new StorageVolumeInfo[0];
                }
                // The first non-removable volume is the built-in storage
                boolean found = false;
                for (StorageVolumeInfo volume : volumes) {
                    if (!volume.removable) {
                        internalSdcardPath = volume.path;
                        Log.w("e", "e getInternalSdcardPath() : " + internalSdcardPath);
                        sdcardPath = internalSdcardPath;
                        found = true;
                        break;
                    }
                }
                // If no volume is found, sdcardPath stays the primary external storage path and
                // internalSdcardPath stays null.
                if (!found) {
                    Log.e("e", "e getInternalSdcardPath() can NOT found a built-in volume.");
                }
            }
            // For example, a sdcardPath of /storage/emulated/0 gives /storage/emulated/0/DCIM.
            dirPath = sdcardPath + "/" + Environment.DIRECTORY_DCIM;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        Log.d("e", "e getDCIMPath() : " + dirPath);
        // Brand and manufacturer are uppercased, so the matches ignore case. In the first two
        // brand branches, a subfolder that doesn't exist falls through to the Camera default
        // below.
        if ("HTC".equals(Build.BRAND.toUpperCase()) || "HTC".equals(Build.MANUFACTURER.toUpperCase())) {
            String htcPath = PathUtils.concat(dirPath, "/100MEDIA");
            if (new File(htcPath).exists()) {
                return htcPath;
            }
        } else if ("SONY".equals(Build.BRAND.toUpperCase()) || "SONY".equals(Build.MANUFACTURER.toUpperCase())) {
            String androPath = PathUtils.concat(dirPath, "/100ANDRO");
            if (new File(androPath).exists()) {
                return androPath;
            }
        } else if ("MEIZU".equals(Build.BRAND.toUpperCase()) || "MEIZU".equals(Build.MANUFACTURER.toUpperCase())) {
            return dirPath;
        } else if (!("VIVO".equals(Build.BRAND.toUpperCase()) || "VIVO".equals(Build.MANUFACTURER.toUpperCase()))
                && ("LENOVO".equals(Build.BRAND.toUpperCase()) || "LENOVO".equals(Build.MANUFACTURER.toUpperCase()))
                && Build.MODEL.toUpperCase().contains("PHAB2 PRO")) {
            return dirPath;
        }
        // mkdirs failure isn't checked, so this path is returned even if the folder couldn't be
        // made.
        String defaultPath = PathUtils.concat(dirPath, "/Camera");
        File camDir = new File(defaultPath);
        if (!camDir.exists()) {
            camDir.mkdirs();
        }
        return defaultPath;
    }

    /**
     * On TIRAMISU and later the granular media-images permission is used, on older releases the
     * storage read permission.
     */
    public static String getReadImagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Same SDK split; on TIRAMISU and later this returns the same images permission as
     * getReadImagePermission.
     */
    public static String getWriteImagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    /**
     * Picks the largest binary unit the size reaches and formats it with at most one decimal in
     * the default locale. For example, 1536 bytes gives 1.5KB, and 1048575 bytes gives 1024KB
     * because 1023.999 rounds up. A missing file gives an empty string.
     */
    public static String formatFileSize(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        long size = file.length();
        double sizeNum;
        String unit;
        if (size >= 1099511627776L) {
            sizeNum = size / 1099511627776.0;
            unit = "TB";
        } else if (size >= 1073741824L) {
            sizeNum = size / 1073741824.0;
            unit = "GB";
        } else if (size >= 1048576L) {
            sizeNum = size / 1048576.0;
            unit = "MB";
        } else if (size >= 1024L) {
            sizeNum = size / 1024.0;
            unit = "KB";
        } else {
            sizeNum = size;
            unit = "B";
        }
        return new DecimalFormat("#.#").format(sizeNum) + unit;
    }

    public static void openAppSettings(BaseActivity activity) {
        // Opens this app's page in system settings; if no activity can handle the intent, the
        // error is only printed.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        android.net.Uri uri = android.net.Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Broadcasts a media-scanner request so the file gets indexed and shows up in media queries.
     */
    public static void scanMediaFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Deletes only model files that exist with the wrong length, leaving missing ones alone, and
     * returns how many deletions succeeded.
     */
    public static int deleteInvalidModels(File filesDir) {
        int deleted = 0;
        for (int i = 0; i < modelFileNames.length; i++) {
            File f = new File(new File(filesDir, "model"), modelFileNames[i]);
            if (f.isFile() && f.length() != modelFileSizes[i]) {
                if (f.delete()) deleted++;
            }
        }
        return deleted;
    }

    /**
     * Shows an explanation before the request; the confirm button gets a DialogClickListener of
     * kind 3 wrapping an e3_2 built from requestCode and activity.
     */
    public static void showPermissionDialog(Activity activity, int requestCode) {
        String content = activity.getString(R.string.dialog_before_request_external_persmission);
        e3_2 listener = new e3_2(requestCode, activity);
        showConfirmDialog(activity, content, new DialogClickListener(3, listener));
    }

    /**
     * Fills the builder's DialogParams directly with the title, message and yes/no texts from
     * resources; yes runs the given listener and no only dismisses. The dialog returned by h() is
     * then shown.
     */
    public static final void showConfirmDialog(Context context, String content, DialogInterface.OnClickListener listener) {
        k5.g.e("context", context);
        k5.g.e("content", content);
        e3_2 builder = new e3_2(context);
        DialogParams alert = (DialogParams)builder.i;
        alert.title = alert.context.getText(R.string.dialog_tips);
        alert.message = content;
        CharSequence okText = alert.context.getText(R.string.dialog_btn_yes);
        alert.positiveButtonText = okText;
        alert.positiveButtonListener = listener;
        DismissClickListener cancel = new DismissClickListener(0);
        CharSequence cancelText = alert.context.getText(R.string.dialog_btn_no);
        alert.negativeButtonText = cancelText;
        alert.negativeButtonListener = cancel;
        PopupDialog dialog = builder.h();
        dialog.show();
    }
}
