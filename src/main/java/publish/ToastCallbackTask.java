/*
 * Runnable that shows a short toast and then reports false to an optional callback. Kind 0 shows
 * the upload-failed message and any other kind shows the video-too-large message.
 */
package publish;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import com.brarorio.nortemex.R;

public final class ToastCallbackTask implements java.lang.Runnable {

	public final Context context;
	public final Function1<Boolean, Unit> callback;
	public final int kind;

	public ToastCallbackTask(Context context, Function1<Boolean, Unit> callback, int kind){
		this.kind = kind;
		this.context = context;
		this.callback = callback;
	}

	@Override
	public final void run(){
		switch (kind) {
			case 0:{
				// Toast.makeText needs a thread with a Looper, so this task has to run on one,
				// such as the main thread.
				android.widget.Toast.makeText(
						context,
						R.string.upload_failed,
						android.widget.Toast.LENGTH_SHORT
				).show();
				if (callback != null) {
					callback.invoke(Boolean.valueOf(false));
				}
				return;
			}
			default:{
				android.widget.Toast.makeText(
						context,
						R.string.upload_video_too_large,
						android.widget.Toast.LENGTH_SHORT
				).show();
				if (callback != null) {
					callback.invoke(Boolean.valueOf(false));
				}
				return;
			}
		}
	}

}
