/*
 * Default uncaught-exception handler that saves a crash report with the device model, Android
 * release and stack trace to the "crash_diagnostics" preferences. It then passes the error to the
 * previous handler and ends the process. The trace is cut to 49,152 characters (48 × 1024).
 */
package com.jalrotra.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public final class CrashRecorder implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler previous;

    public CrashRecorder(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    public void uncaughtException(Thread thread, Throwable error) {
        try {
            String trace = Log.getStackTraceString(error);
            if (trace.length() > 48 * 1024) trace = trace.substring(0, 48 * 1024);
            String report = "1SubTV Remote 1.0.17 crash report"
                + "\nDevice: " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE
                + "\n\n" + trace;
            SharedPreferences.Editor editor = context
                .getSharedPreferences("crash_diagnostics", Context.MODE_PRIVATE)
                .edit();
            editor.putString("last_crash_17", report);
            // commit writes synchronously. apply could still be pending when the process is killed
            // below.
            editor.commit();
        } catch (Throwable ignored) {
            // Never let crash capture hide the original error.
        }
        if (previous != null) previous.uncaughtException(thread, error);
        // Killing the process here ends it even if the previous handler returns, with exit status
        // 10 as the last resort.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
