/*
 * Receives the two button choices of a confirm dialog; ConfirmClickListener calls onConfirm for
 * action 0 and onCancel for any other action.
 */
package com.brarorio.nortemex.widget;

public interface ConfirmListener {
    void onConfirm();
    void onCancel();
}
