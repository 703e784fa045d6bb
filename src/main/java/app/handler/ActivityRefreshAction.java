package app.handler;

import com.brarorio.nortemex.activity.NorteMexActivity;

/**
 * Callback that ignores its boolean argument and refreshes the paint activity.
 */
public final class ActivityRefreshAction extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> {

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
    public kotlin.Unit invoke(Boolean obj) {
        obj.booleanValue();
        NorteMexActivity.updateViewModeHints(activity);
        return kotlin.Unit.INSTANCE;
    }
}
