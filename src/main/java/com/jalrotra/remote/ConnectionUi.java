/*
 * Keeps the connect button in step with the activity's connection state by polling
 * connectionUiState every 500 ms on the button's message queue. Text, description and
 * selected/activated flags are redrawn only when the value changes. A value of 2 means connected,
 * 1 means connecting, and anything else shows "Connect". The constructor also installs the
 * long-press setup help.
 */
package com.jalrotra.remote;

import android.widget.Button;

public final class ConnectionUi implements Runnable {
    private MainActivity activity;
    private Button button;
    private boolean active;
    private int last;

    public ConnectionUi(MainActivity activity) {
        this.activity = activity;
        button = activity.findViewById(R.id.connect);
        ControlHelp.install(activity, button);
        // Starting at -1 makes the first run redraw the button, unless the state itself is -1.
        last = -1;
    }

    public void start() {
        // Removing any queued run first means calling start twice still leaves a single polling
        // loop.
        stop();
        active = true;
        run();
    }

    public void stop() {
        active = false;
        button.removeCallbacks(this);
    }

    public void run() {
        if (!active || activity.isDestroyed() || activity.isFinishing()) return;
        int current = activity.connectionUiState();
        if (current != last) {
            last = current;
            // Both flags are cleared before one is set, so moving from connecting to connected
            // does not leave activated on.
            button.setSelected(false);
            button.setActivated(false);
            String title = "Connect";
            String description = "Connect to TV. Hold for control setup";
            if (current == 2) {
                title = "Connected";
                description = "Connected to TV. Tap to choose a device. Hold for control setup";
                button.setSelected(true);
            } else if (current == 1) {
                title = "Connecting…";
                description = "Connecting to TV";
                button.setActivated(true);
            }
            button.setText(title);
            button.setContentDescription(description);
        }
        button.postDelayed(this, 500);
    }
}
