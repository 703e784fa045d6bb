package app.ad;

import android.view.View;

/** Applies a scale around the top center of a view. */
public final class ViewScaleRunnable implements Runnable {
    public final View view;
    public final float scale;

    public ViewScaleRunnable(View view, float scale) {
        this.view = view;
        this.scale = scale;
    }

    @Override
    public void run() {
        // Pivoting at the top center keeps the scaled view top-aligned and horizontally centered.
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(0f);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
