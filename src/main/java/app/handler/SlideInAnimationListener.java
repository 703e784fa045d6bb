package app.handler;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;

/**
 * 滑入动画监听器
 * <p>
 * 滑出完成后显示目标面板并滑入：
 * - 隐藏源面板
 * - 显示目标面板
 * - 滑入动画
 */
public final class SlideInAnimationListener implements Animation.AnimationListener {
    public final View fromView;
    public final NorteMexActivity activity;
    public final View toView;

    public SlideInAnimationListener(View fromPanel, NorteMexActivity activity, View toPanel) {
        super();
        this.fromView = fromPanel;
        this.activity = activity;
        this.toView = toPanel;
    }

    /**
     * Runs when the outgoing panel finishes sliding out. That panel is hidden, and the target is
     * made visible before its slide-in starts, so the animation is seen.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        fromView.setVisibility(View.GONE);
        Animation slideLeftIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        View target = toView;
        target.setVisibility(View.VISIBLE);
        target.startAnimation(slideLeftIn);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
