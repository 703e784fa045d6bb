package app.ad;

import android.widget.LinearLayout;

/** Clears and hides a container. */
public final class ContainerHider implements Runnable {
    public final int mode;
    public final LinearLayout container;

    public ContainerHider(LinearLayout container, int mode) {
        this.mode = mode;
        this.container = container;
    }

    @Override
    public void run() {
        // Views are removed first; 8 is View.GONE, so the container takes no layout space.
        container.removeAllViews();
        container.setVisibility(8);
    }
}
