/*
 * Bridges a no-argument callback back into the activity: voidCallBack reads owner as the
 * NorteMexActivity and payload as the Ref.ObjectRef holding an export path, then posts an
 * ExportRunnable2 in mode 4 through runOnUiThread.
 */
package app.handler;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.activity.NorteMexActivity;

import java.io.Serializable;

import overlay.ObjectItemView;
import overlay.OverlayCallback;

public final class CallbackRelay implements NorteMexNative.ICallBack, OverlayCallback {
    public final Object owner;
    public final Object payload;

    public CallbackRelay(Object owner, Serializable payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void voidCallBack() {
        NorteMexActivity norteMexActivity = (NorteMexActivity) this.owner;
        kotlin.jvm.internal.Ref.ObjectRef pathHolder = (kotlin.jvm.internal.Ref.ObjectRef) this.payload;
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise queues
        // it there.
        norteMexActivity.runOnUiThread(new ExportRunnable2(norteMexActivity, pathHolder, 4));
    }

    public CallbackRelay(ObjectItemView objectItemView, NorteMexActivity norteMexActivity) {
        this.payload = objectItemView;
        this.owner = norteMexActivity;
    }
}
