package com.brarorio.nortemex.widget;

import android.view.View;

// 类名  : ConfirmClickListener
// 作用  : Confirm 弹窗「确定 / 取消」按钮点击监听器
// 字段  : action 模式切换（0=确定 其他=取消）；callback 事件回调

public final class ConfirmClickListener implements View.OnClickListener {

    public final int action;       // 0 = 确定  其他 = 取消
    public final ConfirmListener callback;

    public ConfirmClickListener(ConfirmListener callback, int action) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 confirms; every other action value, including negatives, cancels.
        switch (this.action) {
            case 0:
                this.callback.onConfirm();
                return;
            default:
                this.callback.onCancel();
        }
    }
}
