/*
 * Routes clicks on setting rows by kind: 0 and 1 open fixed web pages through
 * MagicSettingActivity.openUrl, and every other kind shows the privacy options form. The form path
 * stops with a log line when the activity is finishing or destroyed, or when AppContextHolder
 * holds no context. It then builds a PrivacyFormCallback and, from the consent info state, either
 * shows a loaded form, posts a result code to the callback, or schedules a retry of the consent
 * info request. A g flag, read and set while holding info.e, stops a retry from being scheduled
 * while one is marked in progress.
 */
package app.handler;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.brarorio.nortemex.activity.MagicSettingActivity;
import com.brarorio.nortemex.data.AppContextHolder;
import ads.PrivacyFormCallback;
import ads.RewardedAdGateway;

import java.util.concurrent.Executor;

import t3.i0_2;
import t3.n0_2;

// Settings: user-guide and privacy policy links, and the privacy options form.
public final class SettingClickListener implements View.OnClickListener {
    /**
     * Discriminator for the three behaviors that share this listener class.
     */
    public final int kind;
    /**
     * Used as the host for the opened pages and for the form.
     */
    public final MagicSettingActivity activity;

    public SettingClickListener(MagicSettingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Any kind other than 0 and 1 goes to the form path.
        switch (kind) {
            case 0 -> {
                MagicSettingActivity.openUrl(activity, "https://www.app-site.example/privacy/nortemex/animify_user_guide.html");
            }
            case 1 -> {
                MagicSettingActivity.openUrl(activity, "https://www.app-site.example/privacy/nortemex/animify_privacy.html");
            }
            default -> {
                // Show the consent privacy options form while the activity is usable.
                RewardedAdGateway gateway = RewardedAdGateway.INSTANCE;
                Activity target = activity;
                gateway.getClass();
                // A finishing or destroyed activity cannot host the form, so nothing is shown and
                // the callback is never called.
                if (target.isFinishing() || target.isDestroyed()) {
                    Log.d("RewardedAdGateway", "隐私选项表单跳过：界面不可用");
                    return;
                }
                // The callback needs the application context, so the form path cannot go on
                // without it.
                Context appContext = AppContextHolder.appContext;
                if (appContext == null) {
                    Log.e("RewardedAdGateway", "隐私选项表单跳过：AppContext 尚未就绪");
                    return;
                }
                // Consent info is read twice, here through the app context for the callback and
                // again through the activity for the checks below.
                n0_2 consentInfo = (n0_2) ((i0_2) t3.b_2.c(appContext).n).a_4();
                Context applicationContext = appContext.getApplicationContext();
                PrivacyFormCallback callback = new PrivacyFormCallback(gateway, applicationContext, consentInfo);
                t3.l_2 formLoader = (t3.l_2) ((i0_2) t3.b_2.c(target).l).a_4();
                formLoader.getClass();
                t3.v_2.a();
                n0_2 info = (n0_2) ((i0_2) t3.b_2.c(target).n).a_4();
                // With no consent info, code 0 is posted to the callback.
                if (info == null) {
                    t3.v_2.a.post(new t3.j_2(callback, 0));
                } else {
                    Object form = info.c.c.get();
                    // Taken when a form object is already held or the status equals 2; the status
                    // is 1 when info.b() is false, otherwise it is parsed from the stored
                    // "privacy_options_requirement_status" string, which defaults to "UNKNOWN".
                    if (form != null || (!info.b() ? 1
                            : v0.a_2.y(info.a.b.getString("privacy_options_requirement_status", "UNKNOWN"))) == 2) {
                        int status = !info.b() ? 1
                                : v0.a_2.y(info.a.b.getString("privacy_options_requirement_status", "UNKNOWN"));
                        // Any status other than 2 is reported to the callback without showing anything.
                        if (status != 2) {
                            // A held form with a status other than 2 gets code 2 and nothing is
                            // shown.
                            t3.v_2.a.post(new t3.j_2(callback, 2));
                        } else {
                            // Show the form if one is loaded.
                            t3.h_2 h = (t3.h_2) formLoader.d.get();
                            // Status 2 with nothing in formLoader.d gets code 3.
                            if (h == null) {
                                t3.v_2.a.post(new t3.j_2(callback, 3));
                            } else {
                                // After showing the form, a task is queued on formLoader.b.
                                h.a(target, callback);
                                formLoader.b.execute(new t3.k_2(0, formLoader));
                            }
                        }
                    } else {
                        // Neither a form nor status 2: code 1 is posted first, whether or not a
                        // retry follows.
                        t3.v_2.a.post(new t3.j_2(callback, 1));
                        if (info.b()) {
                            boolean fetching;
                            synchronized (info.e) {
                                fetching = info.g;
                            }
                            // A retry is scheduled only when info.b() is true and no retry is
                            // flagged as running; the flag is set before the task is queued.
                            if (!fetching) {
                                synchronized (info.e) {
                                    info.g = true;
                                }
                                // Retry the consent info request.
                                t3.b_2 requester = info.b;
                                e3.i_2 params = info.h;
                                t3.c_2 success = new t3.c_2(4, info);
                                // Success and error handlers both keep a reference to the consent
                                // info.
                                p1.k_2 error = new p1.k_2(29, info);
                                requester.getClass();
                                a2.r_2 retryTask = new a2.r_2(requester, target, params, success, error, 4, false);
                                ((Executor) requester.j).execute(retryTask);
                                // Returns so the warning below is logged only when no retry was
                                // scheduled.
                                return;
                            }
                        }
                        // Reached when info.b() is false or a retry is already flagged; both
                        // values are logged.
                        boolean updated = info.b();
                        boolean fetching;
                        synchronized (info.e) {
                            fetching = info.g;
                        }
                        Log.w("UserMessagingPlatform",
                                "Retry request is not executed. consentInfoUpdateHasBeenCalled=" + updated
                                        + ", retryRequestIsInProgress=" + fetching);
                    }
                }
            }
        }
    }
}
