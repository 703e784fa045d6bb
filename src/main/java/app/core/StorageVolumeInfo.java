package app.core;

/** One storage volume found through StorageManager (StorageUtil.getInternalSdcardPath). */
public final class StorageVolumeInfo {
    public final String path;
    public final boolean removable;

    public StorageVolumeInfo(String path, boolean removable) {
        this.path = path;
        this.removable = removable;
    }
}
