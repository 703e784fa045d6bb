package app.loader;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import localedelegate.DelegateImpl;
import localedelegate.LocaleTags;
import localedelegate.LocaleManagerBridge;
import localedelegate.BatchEffectRunner;

import activityutil.LocaleStorage;
import app.core.DebugLogger;
import app.widget.BoardWidgetUpdater;
import oscompat.LocaleListWrapper;
import oscompat.LocaleSet;
import refs.RefSet;
import refs.RefSetIterator;
import runners.InlineRunner;
import runtime.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one context-bound job chosen by action.
 */
public final class ContextTask implements Runnable {

    public final int action;

    public final Context context;

    public ContextTask(Context context, int i) {

        this.action = i;
        this.context = context;
    }
    @Override
    public final void run() {
        int i = this.action;
        Context appContext = this.context;
        switch (i) {
            case 0:

                // Core size 0 with a 0 ms keep-alive lets the single worker exit as soon as the
                // queue drains. Case 1 runs off the calling thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new ContextTask(appContext, 1));
                break;
            case 1:
                BackgroundThreadFactory.install(appContext, new InlineRunner(1), BackgroundThreadFactory.defaultCallback, false);
                return;
            case 2:
                int i2 = Build.VERSION.SDK_INT;
                if (i2 >= 33) {

                    ComponentName componentName = new ComponentName(appContext, "androidx.appcompat.app.AppLocalesMetadataHolderService");

                    // State 1 is COMPONENT_ENABLED_STATE_ENABLED. Enabling the component at the
                    // end marks the migration done, so later runs skip it.
                    if (appContext.getPackageManager().getComponentEnabledSetting(componentName) != 1) {

                        LocaleSet locales;

                        if (i2 >= 33) {
                            RefSet delegates = BatchEffectRunner.activeDelegates;
                            delegates.getClass();
                            RefSetIterator iterator = new RefSetIterator(delegates);
                            Object localeService;
                            while (true) {
                                localeService = null;
                                // Uses the first live delegate that has a context. Cleared
                                // references and null contexts are skipped, and when none is found
                                // the locales count as empty.
                                if (!iterator.hasNext()) {
                                    break;
                                }
                                BatchEffectRunner batchEffectRunner = (BatchEffectRunner) ((WeakReference) iterator.next()).get();
                                if (batchEffectRunner != null) {
                                    DelegateImpl delegate = (DelegateImpl) batchEffectRunner;
                                    Context context = delegate.context;
                                    if (context == null) {
                                        continue;
                                    } else {
                                        localeService = context.getSystemService("locale");
                                        break;
                                    }
                                }
                            }
                            if (localeService != null) {
                                LocaleList list = LocaleManagerBridge.getLocales(localeService);
                                locales = new LocaleSet(new LocaleListWrapper(list));
                            } else {
                                locales = LocaleSet.EMPTY;
                            }
                        } else {
                            locales = BatchEffectRunner.storedLocales;
                            locales = locales == null ? LocaleSet.EMPTY : locales;
                        }
                        // Stored tags are written to the system only when no app locales are set,
                        // so a choice made through the system is kept.
                        if (locales.impl.list.isEmpty()) {
                            String languageTags = LocaleStorage.readLocales(appContext);
                            Object systemService = appContext.getSystemService("locale");
                            if (systemService != null) {
                                LocaleManagerBridge.setLocales(systemService, LocaleTags.forTags(languageTags));
                            }
                        }
                        // Flag 1 is DONT_KILL_APP, so enabling does not restart the process.
                        appContext.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // Set on every SDK level, including those that skip the migration.
                BatchEffectRunner.localesSynced = true;
                return;
            default:
                ExecutorService executorService = BoardWidgetUpdater.executor;
                try {
                    Intrinsics.checkNotNull(appContext);
                    BoardWidgetUpdater.refreshWidgets(appContext);
                    break;
                } catch (Exception e) {
                    // A failed refresh is only logged.
                    DebugLogger.writeLog("BoardWidget", "刷新异常，保留末帧: " + e.getMessage());
                } finally {
                    Intrinsics.checkNotNull(appContext);
                    // Runs after both success and failure, so the next refresh is always
                    // scheduled.
                    BoardWidgetUpdater.scheduleRefresh(appContext);
                }
                return;
        }
    }
}
