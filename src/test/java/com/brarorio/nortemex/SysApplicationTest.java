package com.brarorio.nortemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.core.CrashHandler;
import app.core.DebugLogger;

import com.brarorio.nortemex.data.AppGlobals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Its own sandbox (its own config): the application start it checks must not see agreement state that
// process singletons (DebugLogger) cached in earlier tests of a shared sandbox.
@Config(instrumentedPackages = "app.core")
public class SysApplicationTest {

    @Test
    public void onCreateInstallsCrashHandlerAndLogsStartAfterAgreement() throws Exception {
        SysApplication app = (SysApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AppGlobals.app);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);

        // Before the agreement the start line stays in memory.
        assertTrue(DebugLogger.INSTANCE.pendingLogs.stream().anyMatch(l -> l.contains("[APP]") && l.contains("1.3")));

        // An uncaught exception reaches the log and then the previous handler.
        Throwable[] passedOn = new Throwable[1];
        CrashHandler crash = new CrashHandler((t, e) -> passedOn[0] = e);
        app.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("app_agreement", true).commit();
        RuntimeException boom = new RuntimeException("boom");
        crash.uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, passedOn[0]);
        File log = DebugLogger.getLogFile();
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("[CRASH]") && text.contains("boom"));
        assertEquals(true, new File(log.getParentFile(), "crash_marker.txt").exists());
    }
}
