/*
 * Orders files newest first by swapping the arguments to Long.compare on their last-modified
 * times.
 */
package com.brarorio.nortemex.data;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        File file = (File) obj;
        File file2 = (File) obj2;
        return Long.compare(file2.lastModified(), file.lastModified());
    }
}
