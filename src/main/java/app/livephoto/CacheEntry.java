/*
 * Holds one cached directory record: its folder, a mode, a title, a creation time and its files.
 * Equality and hashing cover all five fields.
 */
package app.livephoto;

import java.io.File;
import java.util.List;

public final class CacheEntry {
    public final File dir;
    public final String mode;
    public final String title;
    public final long createdAt;
    public final List<File> files;

    @Override
    public final String toString() {
        return "Entry(dir=" + this.dir + ", mode=" + this.mode + ", title=" + this.title + ", createdAt=" + this.createdAt + ", files=" + this.files + ')';
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on dir, mode, title and files with no null checks, so these four must be
        // non-null or this throws NullPointerException.
        int result = this.dir.hashCode();
        // Folds the field hashes in declaration order as result*31 + next. For field hashes 1, 2,
        // 3, 4, 5 this gives 33, then 1026, then 31810, then 986115.
        result = (((((((result * 31) + this.mode.hashCode()) * 31) + this.title.hashCode()) * 31) + Long.hashCode(this.createdAt)) * 31) + this.files.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CacheEntry)) {
            return false;
        }
        CacheEntry entry = (CacheEntry) other;
        if (!this.dir.equals(entry.dir)) {
            return false;
        }
        if (!this.mode.equals(entry.mode)) {
            return false;
        }
        if (!this.title.equals(entry.title)) {
            return false;
        }
        if (this.createdAt != entry.createdAt) {
            return false;
        }
        // List equality compares elements in order, so the same files in a different order make
        // two entries unequal.
        if (!this.files.equals(entry.files)) {
            return false;
        }
        return true;
    }

    public CacheEntry(File dir, String mode, String title, long createdAt, List<File> files) {
        this.dir = dir;
        this.mode = mode;
        this.title = title;
        this.createdAt = createdAt;
        // Keeps the caller's list itself, so later changes to that list change equals, hashCode
        // and toString results.
        this.files = files;
    }
}
