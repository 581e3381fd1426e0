/*
 * Installs CrashRecorder in attachBaseContext, the earliest application hook. It wraps the
 * existing default handler so that handler still runs.
 */
package com.jalrotra.remote;

import android.app.Application;
import android.content.Context;

public final class DiagnosticApplication extends Application {
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(this, previous));
    }
}
