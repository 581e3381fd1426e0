/*
 * Dialog button listener that forwards a tap to the main-screen view named launchSettings by
 * simulating a click on it.
 */
package com.jalrotra.remote;

import android.content.DialogInterface;

class LaunchSettingsClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    LaunchSettingsClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RemoteExtras.view(activity, "launchSettings").performClick();
    }
}
