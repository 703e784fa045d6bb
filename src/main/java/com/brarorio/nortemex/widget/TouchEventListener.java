package com.brarorio.nortemex.widget;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * 画布触摸事件监听
 *
 * 画布触摸事件传递
 */
public interface TouchEventListener {
    /**
     * 按下
     *
     * @param touchMode 触摸模式
     * @param curPoint 当前点位置信息
     * @param event 手势动作
     * @param view 当前被执行View
     */
    void down(TouchMode touchMode, PointF curPoint, MotionEvent event, TouchView view);

    /**
     * 移动 事件
     *
     * @param touchMode 触摸模式
     * @param curPoint 当前点位置信息
     * @param event 手势动作
     * @param view 当前被执行View
     */
    void move(TouchMode touchMode, PointF curPoint, MotionEvent event, TouchView view);

    /**
     * 松手 事件
     *
     * @param touchMode 触摸模式
     * @param curPoint 当前点位置信息
     * @param event 手势动作
     * @param view 当前被执行View
     */
    void up(TouchMode touchMode, PointF curPoint, MotionEvent event, TouchView view);

    /**
     * 取消 事件
     *
     * @param curPoint 当前点位置信息
     * @param event 手势动作
     * @param view 当前被执行View
     */
    void cancelPen(PointF curPoint, MotionEvent event, TouchView view);
}
