/*
 * Orders either Files or byte arrays, depending on the mode passed in: mode 0 sorts Files by
 * last-modified time, newest first, and any other mode sorts byte arrays.
 */
package com.brarorio.nortemex.data;

import java.io.File;
import java.util.Comparator;

public final class FileOrBytesComparator implements Comparator {
    public final int mode;

    public FileOrBytesComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // Newest file first
                return Long.compare(((File) obj2).lastModified(), ((File) obj).lastModified());
            default:
                // Shorter arrays first, then byte by byte
                byte[] first = (byte[]) obj;
                byte[] second = (byte[]) obj2;
                if (first.length == second.length) {
                    for (int index = 0; index < first.length; index++) {
                        byte firstByte = first[index];
                        byte secondByte = second[index];
                        if (firstByte != secondByte) {
                            // Bytes are signed, so 0x80 (-128) sorts before 0x01; comparing {1,2}
                            // with {1,3} gives 2 - 3 = -1.
                            return firstByte - secondByte;
                        }
                    }
                    return 0;
                }
                // Arrays of length 3 and 5 give -2, so the shorter one comes first whatever its
                // contents.
                return first.length - second.length;
        }
    }
}
