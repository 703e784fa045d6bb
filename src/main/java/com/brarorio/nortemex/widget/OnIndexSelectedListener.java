package com.brarorio.nortemex.widget;

/**
 * A callback that returns the index being selected
 */
public interface OnIndexSelectedListener {

    /**
     * A callback received when an item has been selected.
     * @param index Selected index
     */
    void onIndexSelected(int index);
}
