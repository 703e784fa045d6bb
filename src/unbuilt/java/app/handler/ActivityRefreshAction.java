package app.handler;

import com.brarorio.nortemex.activity.NorteMexActivity;

/**
 * Callback that ignores its boolean argument and refreshes the paint activity.
 */
public final class ActivityRefreshAction extends k5.h_2 implements j5.l_2 {

    /**
     * Discriminator for the variants; both do the same work.
     */
    public final int kind;
    public final NorteMexActivity activity;

    public ActivityRefreshAction(NorteMexActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Unboxing still throws for a null or non-Boolean argument, though the value is unused.
     */
    @Override
    public Object invoke(Object obj) {
        ((Boolean) obj).booleanValue();
        NorteMexActivity.refreshWhiteboardHints(activity);
        return x4.f_2.c;
    }
}
