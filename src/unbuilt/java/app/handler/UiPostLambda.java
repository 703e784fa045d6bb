package app.handler;

import com.brarorio.nortemex.activity.NorteMexActivity;

import java.io.Serializable;

// Posts the two int arguments to the UI thread as an ExportProgressRunnable of the matching kind.
public final class UiPostLambda extends k5.h_2 implements j5.p_2 {

    /** A k5.n holder for kinds 0 and 1, a String for any other kind. */
    public final Serializable payload;
    public final int kind;
    public final NorteMexActivity activity;

    public UiPostLambda(NorteMexActivity activity, Serializable holder, int kind) {
        super(2);
        this.kind = kind;
        this.activity = activity;
        this.payload = holder;
    }

    @Override
    public Object invoke(Object a, Object b) {
        // Kinds 0 and 1 cast payload to k5.n and every other kind casts it to String, so a payload
        // of the wrong type fails here with ClassCastException, not in the constructor.
        switch (kind) {
            case 0 -> {
                // Both arguments must be Numbers; intValue truncates a Long or Double.
                int write = ((Number) a).intValue();
                int select = ((Number) b).intValue();
                k5.n ka = (k5.n) payload;
                activity.runOnUiThread(
                        new ExportProgressRunnable(activity, write, select, ka, 0));
            }
            case 1 -> {
                int write = ((Number) a).intValue();
                int select = ((Number) b).intValue();
                k5.n ka = (k5.n) payload;
                activity.runOnUiThread(
                        new ExportProgressRunnable(activity, write, select, ka, 1));
            }
            default -> {
                int write = ((Number) a).intValue();
                int select = ((Number) b).intValue();
                // Any kind other than 0 and 1 is posted as kind 2.
                String ka = (String) payload;
                activity.runOnUiThread(
                        new ExportProgressRunnable(activity, write, select, ka, 2));
            }
        }
        return x4.f_2.c;
    }
}
