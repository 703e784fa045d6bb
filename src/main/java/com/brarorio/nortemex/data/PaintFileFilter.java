/*
 * Accepts file names by prefix and .json suffix: kind 0 matches paint_draft_ files and any other
 * kind matches paint_online_ files. The directory argument is ignored.
 */
package com.brarorio.nortemex.data;

import java.io.File;
import java.io.FilenameFilter;

public final class PaintFileFilter implements FilenameFilter {

    public final int kind;

    public PaintFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file, String name) {
        boolean startsWith;
        boolean endsWith;
        switch (kind) {
            case 0:
                startsWith = name.startsWith("paint_draft_");
                endsWith = name.endsWith(".json");
                break;
            default:
                startsWith = name.startsWith("paint_online_");
                endsWith = name.endsWith(".json");
                break;
        }
        // Both tests must pass, so a paint_draft_ file with another extension is rejected.
        return startsWith && endsWith;
    }
}
