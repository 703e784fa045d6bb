package app.nortemex.handler;

import app.handler.ExportProgressRunnable;
import com.brarorio.nortemex.activity.NorteMexActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.io.Serializable;

// Posts the two int arguments to the UI thread as an ExportProgressRunnable of the matching kind.
public final class ProgressCallback extends Lambda implements Function2 {

    /** A Ref.ObjectRef for kinds 0 and 1, a String for any other kind. */
    public final Serializable payload;
    public final int kind;
    public final NorteMexActivity activity;

    public ProgressCallback(NorteMexActivity activity, Serializable holder, int kind) {
        super(2);
        this.kind = kind;
        this.activity = activity;
        this.payload = holder;
    }

    @Override
    public Object invoke(Object a, Object b) {
        // Kinds 0 and 1 cast payload to Ref.ObjectRef and every other kind casts it to String, so a payload
        // of the wrong type fails here with ClassCastException, not in the constructor.
        switch (kind) {
            case 0 -> {
                // Both arguments must be Numbers; intValue truncates a Long or Double.
                int write = ((Number) a).intValue();
                int select = ((Number) b).intValue();
                Ref.ObjectRef ka = (Ref.ObjectRef) payload;
                activity.runOnUiThread(
                        new ExportProgressRunnable(activity, write, select, ka, 0));
            }
            case 1 -> {
                int write = ((Number) a).intValue();
                int select = ((Number) b).intValue();
                Ref.ObjectRef ka = (Ref.ObjectRef) payload;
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
        return Unit.INSTANCE;
    }
}
