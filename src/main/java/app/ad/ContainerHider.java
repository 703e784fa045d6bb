package app.ad;

import android.view.View;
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
        // Views are removed first, and GONE makes the container take no layout space.
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }
}
