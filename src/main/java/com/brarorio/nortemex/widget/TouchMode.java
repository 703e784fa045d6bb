/*
 * Mode value that is passed with each touch callback on the canvas.
 */
package com.brarorio.nortemex.widget;

public enum TouchMode {
    /**
     * 特效绘制模式
     */
    PEN,
    /**
     * 绘制模式
     */
    WINDOW,

    ;
}
