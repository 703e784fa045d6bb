package com.brarorio.nortemex.widget;

import com.brarorio.nortemex.paint.BrushInfoConfig;

/**
 * Board tool actions: apply a chosen brush, open the paint colour picker.
 */
public interface BrushListener {
    void applyBrush(BrushInfoConfig brushInfoConfig);

    void showColorPicker();
}
