package com.brarorio.nortemex.object;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One recorded object animation handed to the renderer: the object's id, its image (bitmap and
 * file), the track of its centre as flattened x,y pairs in view pixels, and the extra animation
 * codes chosen on the cards (1/2 rotate, 3/4 flip, 5/6 squeeze).
 */
public class ObjectActionInfo {
    public int id;
    public Bitmap objBitmap;
    public String objImagePath;
    public List<Float> movedPoints = new ArrayList<>();
    public List<Integer> extraActions = new ArrayList<>();
}
