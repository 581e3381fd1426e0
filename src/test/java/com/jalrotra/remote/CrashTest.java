/*
 * Checks under Robolectric that the app's default uncaught-exception handler saves a crash report
 * and exits. It also checks that the next launch of DiagnosticLauncher shows that report with copy
 * and retry buttons. Both tests go through the crash helper, which feeds an error to the installed
 * handler and reads the saved text back from shared preferences.
 */
package com.jalrotra.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.*;
import android.widget.*;
import java.security.Permission;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /** The runtime hands error to the app's handler. */
    private static String crash(Throwable error) {
        CrashRecorder recorder = (CrashRecorder) Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager old = System.getSecurityManager();
        // The security manager turns the handler's exit call into a SecurityException that carries
        // the status, so the test JVM keeps running; checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class,
                    () -> recorder.uncaughtException(Thread.currentThread(), error));
            // The handler is expected to exit with status 10.
            assertEquals("exit 10", exit.getMessage());
        } finally {
            // The old manager is restored in finally, so a failed assertion does not leave exits
            // blocked for later tests.
            System.setSecurityManager(old);
        }
        return RuntimeEnvironment.getApplication().getSharedPreferences("crash_diagnostics", Context.MODE_PRIVATE)
                .getString("last_crash_17", null);
    }

    @Test
    public void nextLaunchShowsTheSavedCrashUntilRetry() {
        String report = crash(new IllegalStateException("remote exploded")), main = MainActivity.class.getName();
        DiagnosticLauncher launcher = Robolectric.buildActivity(DiagnosticLauncher.class).setup().get();
        Button copy = launcher.findViewById(1);
        LinearLayout screen = (LinearLayout) copy.getParent();
        assertTrue(((TextView) screen.getChildAt(0)).getText().toString().startsWith("Crash report saved"));
        // The scroll view, the screen's fourth child, shows the same text that was saved.
        assertEquals(report, ((TextView) ((ScrollView) screen.getChildAt(3)).getChildAt(0)).getText().toString());
        assertTrue(report, report.startsWith("1SubTV Remote 1.0.17 crash report\nDevice: " + Build.MODEL + "\n"));
        assertTrue(report, report.contains("IllegalStateException: remote exploded\n\tat com.jalrotra.remote.CrashTest."));

        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied. Paste the report into our chat.", ShadowToast.getTextOfLatestToast());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Copying neither finishes the launcher nor starts another activity.
        assertFalse(launcher.isFinishing());
        assertNull(app.getNextStartedActivity());

        launcher.findViewById(2).performClick();
        assertTrue(launcher.isFinishing());
        assertEquals(main, app.getNextStartedActivity().getComponent().getClassName());
        // After retry, a fresh launch is expected to start MainActivity once the main looper has
        // idled for 800 ms.
        Robolectric.buildActivity(DiagnosticLauncher.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(main, app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hugeTraceIsCutTo48KiB() {
        String report = crash(new RuntimeException("x".repeat(100_000)));
        String trace = report.substring(report.indexOf("\n\n") + 2);
        // 49,152 is 48 × 1024, the length kept of the trace that follows the report's first blank
        // line.
        assertEquals(49_152, trace.length());
        assertTrue(trace.startsWith("java.lang.RuntimeException: xxx"));
    }
}
