/*
 * Animation listener that, when the first animation ends, hides one view and slides another in
 * from the bottom using the slide_in_bottom animation.
 */
package app.nortemex.handler;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;

/**
 * 动画结束后隐藏当前视图，并让目标视图从底部滑入。
 *
 * @see NorteMexActivity
 */
public final class SlideInListener implements Animation.AnimationListener {

    public final View hiddenView;
    public final NorteMexActivity activity;
    public final View shownView;

    public SlideInListener(View toHide, NorteMexActivity activity, View toShow) {
        this.hiddenView = toHide;
        this.activity = activity;
        this.shownView = toShow;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // 1. 隐藏当前页面
        hiddenView.setVisibility(View.GONE);

        // 2. 显示目标页面，目标页面从底部滑入
        Animation slideInAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        // Made visible before startAnimation, since the animation is drawn only while the view is
        // shown.
        shownView.setVisibility(View.VISIBLE);
        shownView.startAnimation(slideInAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
