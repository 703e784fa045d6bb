/*
 * Groups file and storage helpers around two jobs: keeping the bundled model files present at
 * their expected sizes, and finding a camera directory. The model checks pair MODEL_FILE_NAMES
 * with MODEL_FILE_SIZES by index under <root>/model. hasAllModels requires every exact size,
 * deleteInvalidModels removes wrong-sized copies, waitForModels polls hasAllModels, and
 * copyAssetToModels fills in missing files. getDcimPath falls back to a built-in volume found by
 * reflection, whose path is cached in the shared sdcardPath field. The remaining methods are
 * independent wrappers for permissions, settings and media scanning.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.BaseActivity;

import app.nortemex.handler.ConfirmDialogClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

/**
 * Storage and file-system utilities: model-file checks, DCIM path lookup,
 * permission helpers and basic file operations.
 */
public abstract class StorageUtil {

    /**
     * Index-aligned with MODEL_FILE_SIZES; the loops run over exactly four entries, so both arrays
     * must keep four items in the same order.
     */
    public static final String[] MODEL_FILE_NAMES = new String[]{ "mobile_pre.mnn", "mobile_pro.mnn", "mobile_seg.mnn", "frontalface.xml" };

    /**
     * A file counts as valid only at exactly this length, so a file of any other length is treated
     * as missing.
     */
    public static final long[] MODEL_FILE_SIZES = new long[]{ 27928832L, 20665092L, 13759876L, 930126L };

    /**
     * Set by getInternalSdcardPathFromSystem once a built-in volume is found; while it is
     * non-null, getDcimPath skips the reflective lookup.
     */
    public static String sdcardPath = null;

    public static boolean hasAllModels(File rootDir) {
        File modelDir = new File(rootDir, "model");
        for (int i = 0; i < 4; i++) {
        File target = new File(modelDir, MODEL_FILE_NAMES[i]);
        if (!(target.isFile() && target.length() == MODEL_FILE_SIZES[i])) {
            return false;
        }
        }
        return true;
    }

    public static boolean waitForModels(File rootDir) {
        // Polls every 100 ms for up to 120 s; the check after the loop covers files that appear
        // right at the deadline.
        long deadline = System.currentTimeMillis() + 120000L;
        while (System.currentTimeMillis() < deadline) {
        if (hasAllModels(rootDir)) {
            return true;
        }
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and answers with one last check instead of waiting
            // longer.
            Thread.currentThread().interrupt();
            return hasAllModels(rootDir);
        }
        }
        return hasAllModels(rootDir);
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static int deleteInvalidModels(File rootDir) {
        int deleted = 0;
        File modelDir = new File(rootDir, "model");
        for (int i = 0; i < 4; i++) {
        File file = new File(modelDir, MODEL_FILE_NAMES[i]);
        // A missing file is left alone and not counted; only an existing file of the wrong length
        // that is actually deleted adds one, so one truncated mobile_seg.mnn and three correct
        // files give 1.
        if (file.isFile() && file.length() != MODEL_FILE_SIZES[i] && file.delete()) {
            deleted++;
        }
        }
        return deleted;
    }

    /**
     * Copies {@code assetName} from the APK assets into
     * {@code <filesDir>/model/} if it isn't there already; also ensures {@code <filesDir>/cache}
     * exists.
     */
    public static void copyAssetToModels(Context context, String assetName) {
        String modelDirPath = context.getFilesDir() + File.separator + "model";
        File modelDir = new File(modelDirPath);
        if (!modelDir.exists()) {
        modelDir.mkdirs();
        }
        File cacheDir = new File(context.getFilesDir() + File.separator + "cache");
        if (!cacheDir.exists()) {
        cacheDir.mkdirs();
        }
        File target = new File(modelDirPath, assetName);
        // An existing file of any size counts as already copied; only deleteInvalidModels removes
        // wrong-sized copies.
        if (target.exists()) {
        // already copied
        } else {
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(target)) {
            // Copies in 1 KB chunks until read reports the end of the stream.
            byte[] buf = new byte[1024];
            while (true) {
            int len = in.read(buf);
            if (len <= 0) {
                break;
            }
            out.write(buf, 0, len);
            }
            Log.d("FileUtil", "Copied asset file to " + target);
        } catch (Exception e) {
            // A failed copy is only printed; a partly written target can remain and then counts as
            // present on the next call.
            e.printStackTrace();
        }
        }
    }

    /**
     * Returns the best available camera directory, preferring the public DCIM directory
     * and otherwise the DCIM directory on the built-in storage volume, with vendor-specific
     * sub-directories where they exist.
     */
    public static String getDcimPath(Context context) {
        String path = null;
        // The public DCIM directory is used only if it is writable after an attempt to create it.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (file != null) {
        if (!file.exists()) {
            file.mkdirs();
        }
        if (file.canWrite()) {
            path = file.getAbsolutePath();
        }
        }

        if (path == null) {
        StringBuilder dirBuilder;
        String sdcardPathInternal;
        // Without a cached volume path, the reflective lookup runs (and caches on success), with
        // the primary external storage path as fallback; in both branches the DCIM folder under
        // the chosen root is created if absent.
        if (sdcardPath == null) {
            dirBuilder = new StringBuilder();
            String sdCard = getInternalSdcardPathFromSystem(context);
            sdcardPathInternal = sdCard;
            if (sdCard == null) {
            sdcardPathInternal = Environment.getExternalStorageDirectory().getPath();
            }
            dirBuilder.append(sdcardPathInternal);
            dirBuilder.append("/");
            dirBuilder.append(Environment.DIRECTORY_DCIM);
            path = dirBuilder.toString();
            file = new File(path);
            if (!file.exists()) {
            file.mkdirs();
            }
        } else {
            dirBuilder = new StringBuilder();
            dirBuilder.append(sdcardPath);
            dirBuilder.append("/");
            dirBuilder.append(Environment.DIRECTORY_DCIM);
            path = dirBuilder.toString();
            file = new File(path);
            if (!file.exists()) {
            file.mkdirs();
            }
        }
        }

        Log.d("g", "g getDCIMPath() : " + path);
        String digital = path;
        // The upper-cased brand or manufacturer picks a sub-folder. The first brand checked uses
        // 100MEDIA and the second uses 100ANDRO, each only if that folder already exists. The
        // third brand, and one model of a fourth, get the DCIM path itself. Every other device,
        // and the first two brands when their folder is missing, get DCIM/Camera, created if
        // absent.
        if (!"HTC".equals(Build.BRAND.toUpperCase()) && !"HTC".equals(Build.MANUFACTURER.toUpperCase())) {
            if (!"SONY".equals(Build.BRAND.toUpperCase()) && !"SONY".equals(Build.MANUFACTURER.toUpperCase())) {
            if (!"MEIZU".equals(Build.BRAND.toUpperCase()) && !"MEIZU".equals(Build.MANUFACTURER.toUpperCase())) {
                if (!"VIVO".equals(Build.BRAND.toUpperCase()) && !"VIVO".equals(Build.MANUFACTURER.toUpperCase()) && ("LENOVO".equals(Build.BRAND.toUpperCase()) || "LENOVO".equals(Build.MANUFACTURER.toUpperCase())) && Build.MODEL.toUpperCase().contains("PHAB2 PRO")) {
                return digital;
                }
            } else {
                return digital;
            }
            } else {
            digital = path + "/100ANDRO";
            file = new File(digital);
            if (file.exists()) {
                return digital;
            }
            }
        } else {
            digital = path + "/100MEDIA";
            file = new File(digital);
            if (file.exists()) {
            return digital;
            }
        }

        digital = path + "/Camera";
        file = new File(digital);
        if (!file.exists()) {
        file.mkdirs();
        }
        return digital;
    }

    public static String getReadImagePermission() {
        // API 33 and later use the media-images permission; older levels use the storage read
        // permission.
        return Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE";
    }

    public static String getWritePermission() {
        // On API 33 and later this returns the same read-images permission as
        // getReadImagePermission; below that it returns the storage write permission.
        return Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.WRITE_EXTERNAL_STORAGE";
    }

    /**
     * Returns a human-readable size (B/KB/MB/GB/TB)
     * for the file at {@code path}, or the empty string if it doesn't exist.
     */
    public static String formatFileSize(String path) {
        File file = new File(path);
        if (!file.exists()) {
        // A missing file gives an empty string rather than 0B.
        return "";
        } else {
        long length = file.length();
        double size = length;
        String suffix;
        // Thresholds are powers of 1024 and the value keeps at most one decimal, so 1536 bytes
        // gives 1.5KB and 1048576 gives 1MB.
        if (length >= 1099511627776L) {
            size = (double)length / 1.099511627776E12;
            suffix = "TB";
        } else if (length >= 1073741824L) {
            size = (double)length / 1.073741824E9;
            suffix = "GB";
        } else if (length >= 1048576L) {
            size = (double)length / 1048576.0;
            suffix = "MB";
        } else if (length >= 1024L) {
            size = (double)length / 1024.0;
            suffix = "KB";
        } else {
            suffix = "B";
        }
        DecimalFormat nf = new DecimalFormat("#.#");
        return nf.format(size) + suffix;
        }
    }

    /**
     * Opens the system application-details settings page for this app.
     */
    public static void openAppSettings(BaseActivity activity) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package: URI points the settings screen at this app's own details.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // If no activity handles the intent, the exception is only printed and nothing opens.
            e.printStackTrace();
        }
    }

    public static void scanFile(Context context, File f) {
        // Asks the media scanner to index this one file; sendBroadcast returns without waiting for
        // the scan.
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri uri = Uri.fromFile(f);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Finds the first non-removable storage volume via reflection and caches its path
     * in {@link #sdcardPath}; returns null if none is found.
     */
    private static String getInternalSdcardPathFromSystem(Context context) {
        StorageVolumeInfo[] results;
        try {
            // StorageManager.getVolumeList and the StorageVolume getters are reached through
            // reflection; any Error or Exception, such as a missing method, leaves an empty array
            // so the method returns null.
            StorageManager storageManager = (StorageManager)context.getSystemService("storage");
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            Object[] volumes = (Object[])getVolumeList.invoke(storageManager);
            results = new StorageVolumeInfo[volumes.length];
            Class storageVolumeType = Class.forName("android.os.storage.StorageVolume");

            for(int i = 0; i < volumes.length; ++i) {
            Method getPath = storageVolumeType.getDeclaredMethod("getPath");
            if (!getPath.isAccessible()) {
                getPath.setAccessible(true);
            }

            String path = (String)getPath.invoke(volumes[i]);
            Method isRemovable = storageVolumeType.getDeclaredMethod("isRemovable");
            if (!isRemovable.isAccessible()) {
                isRemovable.setAccessible(true);
            }

            boolean removable = (Boolean)isRemovable.invoke(volumes[i]);
            results[i] = new StorageVolumeInfo(path, removable);
            }
        } catch (Error error) {
            Log.e("g", "g" + " getStorageVolumeArray() failed.", error);
            results = new StorageVolumeInfo[0];
        } catch (Exception exception) {
            Log.e("g", "g" + " getStorageVolumeArray() failed.", exception);
            results = new StorageVolumeInfo[0];
        }

        // The first non-removable volume in list order is cached and returned.
        for (StorageVolumeInfo result : results) {
            if (!result.removable) {
                sdcardPath = result.path;
                Log.w("g", "g" + " getInternalSdcardPath() : " + sdcardPath);
                return sdcardPath;
            }
        }

        Log.e("g", "g" + " getInternalSdcardPath() can NOT found a built-in volume.");
        return null;
    }

    /**
     * Shows a permission-explanation confirm dialog; the confirm action is handled with
     * the supplied request code.
     */
    public static void requestStoragePermission(Activity activity, int requestCode) {
        String text = activity.getString(R.string.dialog_before_request_external_persmission);
        // The request code travels inside StoragePermissionRequest, which
        // ConfirmDialogClickListener receives together with the selector 3.
        StoragePermissionRequest builder = new StoragePermissionRequest(activity, requestCode);
        ConfirmDialog.showConfirm(activity, text, new ConfirmDialogClickListener(3, builder));
    }
}
